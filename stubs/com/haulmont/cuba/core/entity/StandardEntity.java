/*
 * Stand-in for a platform class that no registry reached here serves, written from how the
 * entities use it: the mapped root of the entities, holding their UUID id and the members that
 * EclipseLink's static weaver gives a woven root entity (attribute change tracking, fetch groups,
 * the cached primary key and cache key, name-keyed access to the id, and the shallow clone).
 */
package com.haulmont.cuba.core.entity;

import com.haulmont.chile.core.model.impl.AbstractInstance;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Unlike the platform's StandardEntity, which adds a version and fields for creation, update and
 * soft deletion, this stub declares only the UUID id beside the woven members.
 */
@MappedSuperclass
public abstract class StandardEntity extends AbstractInstance
        implements Cloneable, ChangeTracker, FetchGroupTracker, PersistenceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * EclipseLink 2.7 has no UUID type: without this converter it would store the id serialized
     * and, taking that mapping for mutable, drop attribute change tracking.
     */
    @Id
    @Column(name = "ID")
    @Converter(name = "uuid", converterClass = UuidConverter.class)
    @Convert("uuid")
    protected UUID id = UUID.randomUUID();

    @Transient
    @XmlTransient
    protected transient PropertyChangeListener _persistence_listener;

    @Transient
    @XmlTransient
    protected transient FetchGroup _persistence_fetchGroup;

    @Transient
    @XmlTransient
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    @Transient
    @XmlTransient
    protected transient Session _persistence_session;

    @Transient
    @XmlTransient
    protected transient Object _persistence_primaryKey;

    @Transient
    @XmlTransient
    protected transient CacheKey _persistence_cacheKey;

    @Override
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    @Override
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
        }
    }

    @Override
    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    @Override
    public void _persistence_setFetchGroup(FetchGroup group) {
        _persistence_fetchGroup = group;
    }

    @Override
    public boolean _persistence_isAttributeFetched(String attributeName) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
    }

    @Override
    public void _persistence_resetFetchGroup() {
    }

    @Override
    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    @Override
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    @Override
    public Session _persistence_getSession() {
        return _persistence_session;
    }

    @Override
    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public void _persistence_checkFetched(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
        }
    }

    public void _persistence_checkFetchedForSet(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
        }
    }

    @Override
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    @Override
    public void _persistence_setId(Object primaryKey) {
        _persistence_primaryKey = primaryKey;
    }

    @Override
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    @Override
    public void _persistence_setCacheKey(CacheKey cacheKey) {
        _persistence_cacheKey = cacheKey;
    }

    public Object _persistence_shallow_clone() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public Object _persistence_post_clone() {
        _persistence_cacheKey = null;
        return this;
    }

    public Object _persistence_get(String attributeName) {
        if (attributeName == "id") {
            return id;
        }
        return null;
    }

    public void _persistence_set(String attributeName, Object attributeValue) {
        if (attributeName == "id") {
            id = (UUID) attributeValue;
        }
    }

    /**
     * Hands the UUID to the database and back unchanged (the database's UUID column takes and
     * returns java.util.UUID), and says it is immutable so change tracking stays on.
     */
    public static class UuidConverter implements org.eclipse.persistence.mappings.converters.Converter {

        @Override
        public Object convertObjectValueToDataValue(Object objectValue, Session session) {
            return objectValue;
        }

        @Override
        public Object convertDataValueToObjectValue(Object dataValue, Session session) {
            return dataValue;
        }

        @Override
        public boolean isMutable() {
            return false;
        }

        @Override
        public void initialize(DatabaseMapping mapping, Session session) {
        }
    }
}
