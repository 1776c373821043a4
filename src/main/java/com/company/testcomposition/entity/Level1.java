/*
 * Defines the root entity of a parent-child chain, holding a string value and a set of Level2
 * children. Each public setter first reads the old value through its getter, then writes through a
 * protected accessor that checks the field is fetched and reports the change to persistence
 * tracking. Only after that does it raise a property-changed event, and only when old and new
 * values differ. The string-keyed get and set methods read and write the fields directly, with no
 * checks or events.
 */
package com.company.testcomposition.entity;

import com.haulmont.chile.core.annotations.Composition;
import com.haulmont.cuba.core.entity.StandardEntity;
import com.haulmont.cuba.core.entity.annotation.OnDelete;
import com.haulmont.cuba.core.global.DeletePolicy;
import com.haulmont.cuba.core.sys.CubaEnhanced;

import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Table(name = "TESTCOMPOSITION_LEVEL1")
@Entity(name = "testcomposition$Level1")
public class Level1 extends StandardEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    @Column(name = "VALUE_")
    protected String value;

    /**
     * Level2's level1 field owns the foreign key that builds this set. The cascade delete policy
     * removes the children along with this entity.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "level1")
    protected Set<Level2> levels2;

    /**
     * The old value is read through the getter, so an unfetched field fails here before anything
     * is written. Persistence tracking hears of every write, but propertyChanged fires only on a
     * real change: setting "a" over "a" gives no event.
     */
    public void setValue(String value) {
        String oldValue = getValue();
        _persistence_set_value(value);
        if (!Objects.equals(oldValue, value)) {
            propertyChanged("value", oldValue, value);
        }
    }

    public String getValue() {
        return _persistence_get_value();
    }

    /**
     * Objects.equals on two sets compares their elements, so a new set holding the same children
     * as the old one raises no propertyChanged.
     */
    public void setLevels2(Set<Level2> levels2) {
        Set<Level2> oldLevels2 = getLevels2();
        _persistence_set_levels2(levels2);
        if (!Objects.equals(oldLevels2, levels2)) {
            propertyChanged("levels2", oldLevels2, levels2);
        }
    }

    public Set<Level2> getLevels2() {
        return _persistence_get_levels2();
    }

    private static final long serialVersionUID = -1054927374906465472L;

    /**
     * The clone drops the listener, fetch group, session and primary key, so it shares no tracking
     * state with its source.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject factory) {
        return new Level1();
    }

    @Override
    public Object _persistence_get(String attributeName) {
        // Names are compared by reference with ==, so a caller must pass these exact string
        // constants; any other string falls through to the superclass.
        if (attributeName == "levels2") {
            return levels2;
        }
        if (attributeName == "value") {
            return value;
        }

        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object attributeValue) {
        if (attributeName == "levels2") {
            this.levels2 = (Set) attributeValue;
            return;
        }

        if (attributeName == "value") {
            this.value = (String) attributeValue;
            return;
        }

        super._persistence_set(attributeName, attributeValue);
    }

    protected Set _persistence_get_levels2() {
        _persistence_checkFetched("levels2");
        return levels2;
    }

    protected void _persistence_set_levels2(Set levels2) {
        _persistence_checkFetchedForSet("levels2");
        _persistence_propertyChange("levels2", this.levels2, levels2);
        this.levels2 = levels2;
    }

    protected String _persistence_get_value() {
        _persistence_checkFetched("value");
        return value;
    }

    protected void _persistence_set_value(String value) {
        _persistence_checkFetchedForSet("value");
        _persistence_propertyChange("value", this.value, value);
        this.value = value;
    }
}
