/*
 * Defines the fourth entity of the chain: a string value, a lazy reference to its Level3 parent
 * and a set of Level5 children. The parent lives both in the level3 field and in a transient value
 * holder, and the holder is treated as the source of truth. Every protected read copies the holder
 * into the field, and every protected write updates both and reports to persistence tracking.
 * Public setters capture the old value first, then raise propertyChanged only on a real change.
 * The holder accessors reconcile a new or supplied holder with the field, while the name-keyed get
 * and set work on raw fields with no fetch checks or events.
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

@Table(name = "TESTCOMPOSITION_LEVEL4")
@Entity(name = "testcomposition$Level4")
public class Level4 extends StandardEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    /**
     * The LEVEL3_ID foreign key lives on this side and is read lazily through the value holder;
     * Level3.levels4 is the mapped inverse.
     */
    @JoinColumn(name = "LEVEL3_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Level3 level3;

    @Column(name = "VALUE_")
    protected String value;

    /**
     * The children are found through a level4 field on Level5. The cascade policy deletes them
     * when this entity is deleted.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "level4")
    protected Set<Level5> levels5;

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
     * An equal-element replacement set still reaches persistence tracking but raises no
     * propertyChanged, because Set equality compares contents.
     */
    public void setLevels5(Set<Level5> levels5) {
        Set<Level5> oldLevels5 = getLevels5();
        _persistence_set_levels5(levels5);
        if (!Objects.equals(oldLevels5, levels5)) {
            propertyChanged("levels5", oldLevels5, levels5);
        }
    }

    public Set<Level5> getLevels5() {
        return _persistence_get_levels5();
    }

    /**
     * Objects.equals treats two nulls as equal, so clearing an already empty parent raises no
     * propertyChanged, though persistence tracking still sees the write.
     */
    public void setLevel3(Level3 level3) {
        Level3 oldLevel3 = getLevel3();
        _persistence_set_level3(level3);
        if (!Objects.equals(oldLevel3, level3)) {
            propertyChanged("level3", oldLevel3, level3);
        }
    }

    public Level3 getLevel3() {
        return _persistence_get_level3();
    }

    private static final long serialVersionUID = 977106463204321779L;

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // Only an existing holder is cloned; a null one stays null and is created again lazily on
        // first use.
        if (_persistence_level3_vh != null) {
            _persistence_level3_vh = (WeavedAttributeValueHolderInterface) _persistence_level3_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * This field is left out of the persistence mapping and XML binding, so a loaded or
     * deserialized object gets a holder from persistence or from lazy creation.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_level3_vh;

    public Object _persistence_new(PersistenceObject factory) {
        return new Level4();
    }

    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "value") {
            return value;
        }
        if (attributeName == "level3") {
            return level3;
        }
        if (attributeName == "levels5") {
            return levels5;
        }

        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object attributeValue) {
        if (attributeName == "value") {
            this.value = (String) attributeValue;
            return;
        }

        // A raw field write that skips the holder. Because the protected getter reloads the field
        // from the holder, this value is replaced on the next read.
        if (attributeName == "level3") {
            this.level3 = (Level3) attributeValue;
            return;
        }

        if (attributeName == "levels5") {
            this.levels5 = (Set) attributeValue;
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

    protected void _persistence_initialize_level3_vh() {
        // This runs lazily and only once per instance. It wraps the field's current value and
        // flags the holder as new, so the first _persistence_get_level3_vh call syncs it.
        if (_persistence_level3_vh == null) {
            _persistence_level3_vh = new ValueHolder(level3);
            _persistence_level3_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_level3_vh() {
        _persistence_initialize_level3_vh();
        // The sync runs only for a new or coordinated holder. A differing reference is written
        // back through the setter, which also reports the change.
        if (_persistence_level3_vh.isCoordinatedWithProperty() || _persistence_level3_vh.isNewlyWeavedValueHolder()) {
            Level3 newLevel3 = _persistence_get_level3();
            if(newLevel3 != _persistence_level3_vh.getValue()) {
                _persistence_set_level3(newLevel3);
            }
        }
        return _persistence_level3_vh;
    }

    protected void _persistence_set_level3_vh(WeavedAttributeValueHolderInterface level3_vh) {
        _persistence_level3_vh = level3_vh;
        // A loaded holder has its value applied through the setter. An unloaded one leaves the
        // field null until the holder is read.
        if (level3_vh.isInstantiated()) {
            Level3 newLevel3 = _persistence_get_level3();
            Object vhLevel3 = level3_vh.getValue();
            if(newLevel3 != vhLevel3) {
                _persistence_set_level3((Level3) vhLevel3);
            }
        } else {
            this.level3 = null;
        }
    }

    protected Level3 _persistence_get_level3() {
        _persistence_checkFetched("level3");
        _persistence_initialize_level3_vh();
        // The returned parent always comes from the holder, with the field updated to match.
        this.level3 = (Level3) _persistence_level3_vh.getValue();
        return level3;
    }

    protected void _persistence_set_level3(Level3 level3) {
        _persistence_checkFetchedForSet("level3");
        _persistence_initialize_level3_vh();
        // The old value passed to the tracking event is taken fresh from the holder, not from the
        // field.
        this.level3 = (Level3) _persistence_level3_vh.getValue();
        _persistence_propertyChange("level3", this.level3, level3);
        this.level3 = level3;
        // After this the field and holder both hold the given parent, so the next protected read
        // returns it unchanged.
        _persistence_level3_vh.setValue(level3);
    }

    protected Set _persistence_get_levels5() {
        _persistence_checkFetched("levels5");
        return levels5;
    }

    protected void _persistence_set_levels5(Set levels5) {
        _persistence_checkFetchedForSet("levels5");
        _persistence_propertyChange("levels5", this.levels5, levels5);
        this.levels5 = levels5;
    }
}
