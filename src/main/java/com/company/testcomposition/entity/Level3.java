/*
 * Defines the third entity of the chain, with a value, a lazy reference to its Level2 parent and a
 * set of Level4 children. The parent is kept both in the level2 field and in a transient value
 * holder, and the holder wins. Protected reads refresh the field from it, while protected writes
 * set the field and the holder together. Public setters read the old value first, write through
 * the fetch-checked accessors, then raise propertyChanged only when Objects.equals reports a
 * difference. The holder accessors reconcile a newly supplied or newly created holder with the
 * field. The name-keyed get and set methods bypass all of this and touch the fields directly.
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
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Table(name = "TESTCOMPOSITION_LEVEL3")
@Entity(name = "testcomposition$Level3")
public class Level3 extends StandardEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    /**
     * This side owns LEVEL2_ID, which Level2.levels3 maps back to. The parent is loaded lazily
     * through the value holder.
     */
    @JoinColumn(name = "LEVEL2_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Level2 level2;

    @Column(name = "VALUE_")
    protected String value;

    /**
     * Level4's level3 field builds this set, and the cascade policy deletes those children with
     * this entity.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "level3")
    protected Set<Level4> levels4;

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
     * Two distinct sets with equal elements count as unchanged, so no propertyChanged is raised
     * for them.
     */
    public void setLevels4(Set<Level4> levels4) {
        Set<Level4> oldLevels4 = getLevels4();
        _persistence_set_levels4(levels4);
        if (!Objects.equals(oldLevels4, levels4)) {
            propertyChanged("levels4", oldLevels4, levels4);
        }
    }

    public Set<Level4> getLevels4() {
        return _persistence_get_levels4();
    }

    /**
     * Reading the old parent goes through the holder and the fetch check, so the previous value
     * reported is the holder's, not the raw field's.
     */
    public void setLevel2(Level2 level2) {
        Level2 oldLevel2 = getLevel2();
        _persistence_set_level2(level2);
        if (!Objects.equals(oldLevel2, level2)) {
            propertyChanged("level2", oldLevel2, level2);
        }
    }

    public Level2 getLevel2() {
        return _persistence_get_level2();
    }

    private static final long serialVersionUID = -3317960589139925492L;

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // A holder that exists is replaced by its own clone(), so the copy and its source do not
        // hold the same holder object.
        if (_persistence_level2_vh != null) {
            _persistence_level2_vh = (WeavedAttributeValueHolderInterface) _persistence_level2_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * This holder is never mapped to a column or bound to XML; only the in-memory object carries
     * it.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_level2_vh;

    public Object _persistence_new(PersistenceObject factory) {
        return new Level3();
    }

    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "value") {
            return value;
        }
        if (attributeName == "levels4") {
            return levels4;
        }
        if (attributeName == "level2") {
            return level2;
        }

        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object attributeValue) {
        if (attributeName == "value") {
            this.value = (String) attributeValue;
            return;
        }

        if (attributeName == "levels4") {
            this.levels4 = (Set) attributeValue;
            return;
        }

        // Only the field changes here; the holder keeps its old value and overwrites the field on
        // the next protected read.
        if (attributeName == "level2") {
            this.level2 = (Level2) attributeValue;
            return;
        }

        super._persistence_set(attributeName, attributeValue);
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

    protected Set _persistence_get_levels4() {
        _persistence_checkFetched("levels4");
        return levels4;
    }

    protected void _persistence_set_levels4(Set levels4) {
        _persistence_checkFetchedForSet("levels4");
        _persistence_propertyChange("levels4", this.levels4, levels4);
        this.levels4 = levels4;
    }

    protected void _persistence_initialize_level2_vh() {
        // The holder is made from the current field on first use and marked newly created.
        if (_persistence_level2_vh == null) {
            _persistence_level2_vh = new ValueHolder(level2);
            _persistence_level2_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_level2_vh() {
        _persistence_initialize_level2_vh();
        // When the holder is new or coordinated with the property, its value is re-read and
        // compared by reference; on a mismatch the setter rewrites both copies.
        if (_persistence_level2_vh.isCoordinatedWithProperty() || _persistence_level2_vh.isNewlyWeavedValueHolder()) {
            Level2 newLevel2 = _persistence_get_level2();
            if(newLevel2 != _persistence_level2_vh.getValue()) {
                _persistence_set_level2(newLevel2);
            }
        }
        return _persistence_level2_vh;
    }

    protected void _persistence_set_level2_vh(WeavedAttributeValueHolderInterface level2_vh) {
        _persistence_level2_vh = level2_vh;
        // If the holder has loaded its value, that value is applied through the setter. If it has
        // not, the field is nulled so it cannot disagree with an unloaded holder.
        if (level2_vh.isInstantiated()) {
            Level2 newLevel2 = _persistence_get_level2();
            Object vhLevel2 = level2_vh.getValue();
            if(newLevel2 != vhLevel2) {
                _persistence_set_level2((Level2) vhLevel2);
            }
        } else {
            this.level2 = null;
        }
    }

    protected Level2 _persistence_get_level2() {
        _persistence_checkFetched("level2");
        _persistence_initialize_level2_vh();
        // The holder's value replaces the field each time, so a direct field write without the
        // holder is lost here.
        this.level2 = (Level2) _persistence_level2_vh.getValue();
        return level2;
    }

    protected void _persistence_set_level2(Level2 level2) {
        _persistence_checkFetchedForSet("level2");
        _persistence_initialize_level2_vh();
        // Reloading the field from the holder first gives the tracking event the holder's current
        // value as the old value.
        this.level2 = (Level2) _persistence_level2_vh.getValue();
        _persistence_propertyChange("level2", this.level2, level2);
        this.level2 = level2;
        // Storing the new parent in the holder as well keeps later reads returning it.
        _persistence_level2_vh.setValue(level2);
    }
}
