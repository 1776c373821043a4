/*
 * Maps a JPA entity to table TESTCOMPOSITION_LEVEL5 that holds a string value and a lazily loaded
 * many-to-one reference to Level4. The public setters read the old value through the getter and
 * store the new one through the internal _persistence_set_* methods. They raise a propertyChanged
 * event only when Objects.equals finds the old and new values differ. All access to level4 goes
 * through _persistence_level4_vh: getters copy the holder's value into the field, and setters
 * write both the field and the holder, so the two stay in step.
 */
package com.company.testcomposition.entity;

import com.haulmont.cuba.core.entity.StandardEntity;
import com.haulmont.cuba.core.sys.CubaEnhanced;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

@Table(name = "TESTCOMPOSITION_LEVEL5")
@Entity(name = "testcomposition$Level5")
public class Level5 extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 2203766174580200806L;

    @JoinColumn(name = "LEVEL4_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Level4 level4;

    @Column(name = "VALUE_")
    protected String value;

    // Lazy-loading holder for the level4 reference
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_level4_vh;

    /**
     * The internal setter already reports the change to the persistence listener, and the
     * propertyChanged call is a second, separate notification. For example, "a" to "a" raises no
     * event, while null to "b" raises one.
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
     * Calling getLevel4 first makes the holder load, so the old value in the event is the stored
     * reference and not an unloaded null field.
     */
    public void setLevel4(Level4 level4) {
        Level4 oldLevel4 = getLevel4();
        _persistence_set_level4(level4);
        if (!Objects.equals(oldLevel4, level4)) {
            propertyChanged("level4", oldLevel4, level4);
        }
    }

    public Level4 getLevel4() {
        return _persistence_get_level4();
    }

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The holder is cloned so the copy does not share lazy-load state with the original. The
        // session, listener, fetch group and key are then cleared, which leaves the clone
        // detached.
        if (_persistence_level4_vh != null) {
            _persistence_level4_vh = (WeavedAttributeValueHolderInterface) _persistence_level4_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * The argument is ignored, and a new blank instance is always returned.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new Level5();
    }

    // Attribute names are compared by identity, as the woven code relies on interned names
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == "level4") {
            return level4;
        }
        if (attribute == "value") {
            return value;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object newValue) {
        // Only the raw field changes here, not the holder. A later _persistence_get_level4
        // replaces the field with the holder's value.
        if (attribute == "level4") {
            level4 = (Level4) newValue;
            return;
        }
        if (attribute == "value") {
            value = (String) newValue;
            return;
        }
        super._persistence_set(attribute, newValue);
    }

    protected void _persistence_initialize_level4_vh() {
        if (_persistence_level4_vh == null) {
            // The holder is seeded with the current field value. The newly-created flag makes
            // _persistence_get_level4_vh sync the holder once on first use.
            _persistence_level4_vh = new ValueHolder(level4);
            _persistence_level4_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_level4_vh() {
        _persistence_initialize_level4_vh();
        // The holder is resynced when the field may have been assigned directly. The comparison is
        // by identity, so an equal but distinct object still triggers a write.
        if (_persistence_level4_vh.isCoordinatedWithProperty() || _persistence_level4_vh.isNewlyWeavedValueHolder()) {
            Level4 currentLevel4 = _persistence_get_level4();
            if (currentLevel4 != _persistence_level4_vh.getValue()) {
                _persistence_set_level4(currentLevel4);
            }
        }
        return _persistence_level4_vh;
    }

    protected void _persistence_set_level4_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_level4_vh = valueHolder;
        // An instantiated holder's value is pushed into the field through the setter. Otherwise
        // the field is nulled, so no stale object sits beside an unloaded holder.
        if (valueHolder.isInstantiated()) {
            Level4 currentLevel4 = _persistence_get_level4();
            Object vhLevel4 = valueHolder.getValue();
            if (currentLevel4 != vhLevel4) {
                _persistence_set_level4((Level4) vhLevel4);
            }
        } else {
            level4 = null;
        }
    }

    protected Level4 _persistence_get_level4() {
        // The fetch check runs before the holder is touched or created.
        _persistence_checkFetched("level4");
        _persistence_initialize_level4_vh();
        level4 = (Level4) _persistence_level4_vh.getValue();
        return level4;
    }

    protected void _persistence_set_level4(Level4 level4) {
        _persistence_checkFetchedForSet("level4");
        _persistence_initialize_level4_vh();
        // The field is refreshed from the holder first, so the change event gets the loaded value
        // as its old value.
        this.level4 = (Level4) _persistence_level4_vh.getValue();
        _persistence_propertyChange("level4", this.level4, level4);
        this.level4 = level4;
        _persistence_level4_vh.setValue(level4);
    }

    protected String _persistence_get_value() {
        _persistence_checkFetched("value");
        return value;
    }

    protected void _persistence_set_value(String value) {
        _persistence_checkFetchedForSet("value");
        // The change is reported before the assignment, while this.value still holds the old
        // value.
        _persistence_propertyChange("value", this.value, value);
        this.value = value;
    }
}
