/*
 * Defines the middle entity of the chain: it holds a value, a lazy reference to its Level1 parent
 * and a set of Level3 children. The parent reference is stored twice, in the level1 field and in a
 * transient value holder. The holder is the source of truth: every protected read copies its value
 * back into the field, and every protected write updates both. The public setters read the old
 * value, write through the protected accessors, then raise propertyChanged only on a real change.
 * The value-holder accessors keep the field and the installed holder in step, and the string-keyed
 * get and set methods reach the raw fields.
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

@Table(name = "TESTCOMPOSITION_LEVEL2")
@Entity(name = "testcomposition$Level2")
public class Level2 extends StandardEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    /**
     * The LEVEL1_ID column belongs to this side, and Level1.levels2 maps back to it. With lazy
     * fetch the parent comes through the value holder rather than the field alone.
     */
    @JoinColumn(name = "LEVEL1_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Level1 level1;

    @Column(name = "VALUE_")
    protected String value;

    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "level2")
    protected Set<Level3> levels3;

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
     * As with the value setter, propertyChanged is skipped when the new set has the same elements
     * as the old one.
     */
    public void setLevels3(Set<Level3> levels3) {
        Set<Level3> oldLevels3 = getLevels3();
        _persistence_set_levels3(levels3);
        if (!Objects.equals(oldLevels3, levels3)) {
            propertyChanged("levels3", oldLevels3, levels3);
        }
    }

    public Set<Level3> getLevels3() {
        return _persistence_get_levels3();
    }

    /**
     * The old parent is read through the holder, so an unfetched reference fails before the write.
     * Entities are compared with Objects.equals, so the entity's own equals decides whether the
     * event fires.
     */
    public void setLevel1(Level1 level1) {
        Level1 oldLevel1 = getLevel1();
        _persistence_set_level1(level1);
        if (!Objects.equals(oldLevel1, level1)) {
            propertyChanged("level1", oldLevel1, level1);
        }
    }

    public Level1 getLevel1() {
        return _persistence_get_level1();
    }

    private static final long serialVersionUID = -6498194248568872027L;

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The clone gets the result of clone() on the holder rather than a reference to the
        // source's holder, so a later setValue on one does not reach the other.
        if (_persistence_level1_vh != null) {
            _persistence_level1_vh = (WeavedAttributeValueHolderInterface) _persistence_level1_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Marked transient for both the persistence mapping and XML binding, so the holder is never
     * stored as a column or serialized to XML; it exists only while the object is in memory.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_level1_vh;

    public Object _persistence_new(PersistenceObject factory) {
        return new Level2();
    }

    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "level1") {
            return level1;
        }
        if (attributeName == "levels3") {
            return levels3;
        }
        if (attributeName == "value") {
            return value;
        }

        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object attributeValue) {
        // This writes only the field and leaves the holder as it was. The next
        // _persistence_get_level1 copies the holder's value back over the field, so a value set
        // here alone does not last.
        if (attributeName == "level1") {
            this.level1 = (Level1) attributeValue;
            return;
        }

        if (attributeName == "levels3") {
            this.levels3 = (Set) attributeValue;
            return;
        }

        if (attributeName == "value") {
            this.value = (String) attributeValue;
            return;
        }

        super._persistence_set(attributeName, attributeValue);
    }

    protected void _persistence_initialize_level1_vh() {
        // The holder is created once, on first need, from whatever the field holds at that moment.
        // It is flagged as newly created so _persistence_get_level1_vh will sync it once.
        if (_persistence_level1_vh == null) {
            _persistence_level1_vh = new ValueHolder(level1);
            _persistence_level1_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_level1_vh() {
        _persistence_initialize_level1_vh();
        // A holder that is newly created or coordinated with the property is read through the
        // getter and compared by identity. If the two differ, the setter writes the value back
        // into the field and the holder.
        if (_persistence_level1_vh.isCoordinatedWithProperty() || _persistence_level1_vh.isNewlyWeavedValueHolder()) {
            Level1 newLevel1 = _persistence_get_level1();
            if(newLevel1 != _persistence_level1_vh.getValue()) {
                _persistence_set_level1(newLevel1);
            }
        }
        return _persistence_level1_vh;
    }

    protected void _persistence_set_level1_vh(WeavedAttributeValueHolderInterface level1_vh) {
        _persistence_level1_vh = level1_vh;
        // An instantiated holder has its value pushed through the setter, which raises a tracking
        // event when it differs from the field. A null argument throws here, because its methods
        // are called at once.
        if (level1_vh.isInstantiated()) {
            Level1 newLevel1 = _persistence_get_level1();
            Object vhLevel1 = level1_vh.getValue();
            if(newLevel1 != vhLevel1) {
                _persistence_set_level1((Level1) vhLevel1);
            }
        } else {
            // An uninstantiated holder has not loaded its parent yet, so the field is cleared
            // rather than kept pointing at an earlier object.
            this.level1 = null;
        }
    }

    protected Level1 _persistence_get_level1() {
        _persistence_checkFetched("level1");
        _persistence_initialize_level1_vh();
        // The field is overwritten from the holder on every read: if the field holds A and the
        // holder B, this returns B and the field becomes B.
        this.level1 = (Level1) _persistence_level1_vh.getValue();
        return level1;
    }

    protected void _persistence_set_level1(Level1 level1) {
        _persistence_checkFetchedForSet("level1");
        _persistence_initialize_level1_vh();
        // The field is refreshed from the holder first, so the change event reports the holder's
        // old value rather than a possibly stale field.
        this.level1 = (Level1) _persistence_level1_vh.getValue();
        _persistence_propertyChange("level1", this.level1, level1);
        this.level1 = level1;
        // Both copies get the new value, keeping the field and holder equal after every protected
        // write.
        _persistence_level1_vh.setValue(level1);
    }

    protected Set _persistence_get_levels3() {
        _persistence_checkFetched("levels3");
        return levels3;
    }

    protected void _persistence_set_levels3(Set levels3) {
        _persistence_checkFetchedForSet("levels3");
        _persistence_propertyChange("levels3", this.levels3, levels3);
        this.levels3 = levels3;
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
