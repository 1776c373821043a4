/*
 * Checks the five entity classes in memory, with no database: value setters, parent links, child
 * sets and shallow copies. Each test runs one generic helper per level and passes it method
 * references plus a lambda that reaches the woven value holder, so one helper covers every level.
 * Events are caught by listen, which returns a live list fed by a platform property-change
 * listener. They are compared through describe, which turns each event into text such as value
 * null->a.
 */
package com.company.testcomposition.entity;

import com.haulmont.cuba.core.entity.StandardEntity;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.Project;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Editing values, linking parents, setting children and copying, on entities in memory as application code uses them. */
class EntityJobsTest {

    @Test
    void editValueOnEveryLevel() {
        assertValueEdit(new Level1(), Level1::setValue, Level1::getValue);
        assertValueEdit(new Level2(), Level2::setValue, Level2::getValue);
        assertValueEdit(new Level3(), Level3::setValue, Level3::getValue);
        assertValueEdit(new Level4(), Level4::setValue, Level4::getValue);
        assertValueEdit(new Level5(), Level5::setValue, Level5::getValue);
    }

    @Test
    void linkChildToParentOnEveryLevel() {
        // The lambda reads the woven value holder field directly and the string names the same
        // attribute for name-keyed access, so the helper can check that all three views agree.
        assertLink(new Level2(), new Level1(), Level2::setLevel1, Level2::getLevel1, e -> e._persistence_level1_vh, "level1");
        assertLink(new Level3(), new Level2(), Level3::setLevel2, Level3::getLevel2, e -> e._persistence_level2_vh, "level2");
        assertLink(new Level4(), new Level3(), Level4::setLevel3, Level4::getLevel3, e -> e._persistence_level3_vh, "level3");
        assertLink(new Level5(), new Level4(), Level5::setLevel4, Level5::getLevel4, e -> e._persistence_level4_vh, "level4");
    }

    @Test
    void setChildrenOnEveryLevel() {
        assertChildren(new Level1(), new Level2(), Level1::setLevels2, Level1::getLevels2);
        assertChildren(new Level2(), new Level3(), Level2::setLevels3, Level2::getLevels3);
        assertChildren(new Level3(), new Level4(), Level3::setLevels4, Level3::getLevels4);
        assertChildren(new Level4(), new Level5(), Level4::setLevels5, Level4::getLevels5);
    }

    @Test
    void copySharesNoTrackingStateAndHasItsOwnParentHolder() {
        // Level1 has no parent, so only the clearing of tracking state is checked for it; the
        // other levels also check the parent holder.
        copyClearingTracking(new Level1());
        assertCopyHasOwnHolder(new Level2(), new Level1(), new Level1(), Level2::setLevel1, Level2::getLevel1, e -> e._persistence_level1_vh);
        assertCopyHasOwnHolder(new Level3(), new Level2(), new Level2(), Level3::setLevel2, Level3::getLevel2, e -> e._persistence_level2_vh);
        assertCopyHasOwnHolder(new Level4(), new Level3(), new Level3(), Level4::setLevel3, Level4::getLevel3, e -> e._persistence_level3_vh);
        assertCopyHasOwnHolder(new Level5(), new Level4(), new Level4(), Level5::setLevel4, Level5::getLevel4, e -> e._persistence_level4_vh);
    }

    private static <E extends StandardEntity> void assertValueEdit(E entity, BiConsumer<E, String> setter, Function<E, String> getter) {
        // Two listeners watch the entity: heard through the platform listener list and tracked
        // through the EclipseLink change listener.
        List<PropertyChangeEvent> heard = listen(entity);
        List<PropertyChangeEvent> tracked = new ArrayList<>();
        entity._persistence_setPropertyChangeListener(tracked::add);

        setter.accept(entity, "a");
        // new String gives a value equal to, but not the same object as, the current a, so the
        // platform listener must treat it as no change.
        setter.accept(entity, new String("a"));
        setter.accept(entity, "b");

        assertEquals("b", getter.apply(entity));
        // Three sets give exactly two heard events: null->a, nothing for the equal a, then a->b.
        assertEquals(List.of("value null->a", "value a->b"), describe(heard));
        // Only the first and last tracked events are checked, so an extra middle event for the
        // equal but distinct a would not fail the test.
        assertEquals("value null->a", describe(tracked).get(0));
        assertEquals("value a->b", describe(tracked).get(tracked.size() - 1));
    }

    private static <E extends StandardEntity, P> void assertLink(E entity, P parent, BiConsumer<E, P> setter, Function<E, P> getter,
            Function<E, WeavedAttributeValueHolderInterface> holder, String attribute) {
        List<PropertyChangeEvent> heard = listen(entity);
        // Starting from no parent, setting null must raise nothing.
        setter.accept(entity, null);
        assertTrue(heard.isEmpty(), "no parent replaced by no parent is no change");

        setter.accept(entity, parent);
        // A second set with the same parent must raise nothing; the calls null, parent, parent,
        // null give 0, 1, 0 and 1 events, the 2 counted below.
        setter.accept(entity, parent);
        assertSame(parent, getter.apply(entity));
        // The getter, name-keyed access and the woven value holder must all give the same
        // instance.
        assertSame(parent, entity._persistence_get(attribute));
        assertSame(parent, holder.apply(entity).getValue());

        setter.accept(entity, null);
        assertNull(getter.apply(entity));
        assertNull(holder.apply(entity).getValue());
        assertEquals(2, heard.size());
        // The first event brings the parent in and the second takes it out.
        assertSame(parent, heard.get(0).getNewValue());
        assertSame(parent, heard.get(1).getOldValue());
    }

    private static <E extends StandardEntity, C> void assertChildren(E parent, C child, BiConsumer<E, Set<C>> setter, Function<E, Set<C>> getter) {
        List<PropertyChangeEvent> heard = listen(parent);
        Set<C> children = new HashSet<>(Set.of(child));
        setter.accept(parent, children);
        // The set is kept as given, not copied, so the getter returns that very instance.
        assertSame(children, getter.apply(parent));

        Set<C> sameChildren = new HashSet<>(Set.of(child));
        // A new set with the same child replaces the stored one, as the getter shows, yet raises
        // no event because the two sets are equal.
        setter.accept(parent, sameChildren);
        assertSame(sameChildren, getter.apply(parent));
        assertEquals(1, heard.size(), "a set with the same children is no change");

        setter.accept(parent, new HashSet<>());
        // An empty set differs from one holding the child, so it raises the second event.
        assertEquals(2, heard.size());
    }

    @SuppressWarnings("unchecked")
    private static <E extends StandardEntity> E copyClearingTracking(E source) {
        // Each of the four tracking values is made non-null first, so the nulls asserted on the
        // copy show that cloning cleared them.
        source._persistence_setPropertyChangeListener(event -> { });
        source._persistence_setFetchGroup(new FetchGroup());
        // The session is built from an empty login and never logged in; it only serves as a
        // non-null value.
        source._persistence_setSession(new Project(new DatabaseLogin()).createDatabaseSession());
        // This sets the cached primary key, not the entity's id field.
        source._persistence_setId(UUID.randomUUID());

        // The shallow clone copies the fields and post_clone then runs on the copy; the casts only
        // restore the entity type for the assertions.
        E copy = (E) ((E) source._persistence_shallow_clone())._persistence_post_clone();
        assertNull(copy._persistence_getPropertyChangeListener());
        assertNull(copy._persistence_getFetchGroup());
        assertNull(copy._persistence_getSession());
        assertNull(copy._persistence_getId());
        return copy;
    }

    private static <E extends StandardEntity, P> void assertCopyHasOwnHolder(E source, P parent, P otherParent, BiConsumer<E, P> setter,
            Function<E, P> getter, Function<E, WeavedAttributeValueHolderInterface> holder) {
        // The parent is linked before the listener is added, so that set is not part of
        // heardOnSource.
        setter.accept(source, parent);
        List<PropertyChangeEvent> heardOnSource = listen(source);
        E copy = copyClearingTracking(source);

        assertSame(parent, getter.apply(copy));
        // Giving the copy another parent must leave the source's holder on the first parent, which
        // shows the two do not share one holder.
        setter.accept(copy, otherParent);
        assertSame(otherParent, getter.apply(copy));
        assertSame(parent, holder.apply(source).getValue());
        // The copy starts with no platform listeners, so its change is not reported to the
        // listener added on the source.
        assertTrue(heardOnSource.isEmpty(), "the source's listeners do not hear the copy");
    }

    private static List<PropertyChangeEvent> listen(StandardEntity entity) {
        List<PropertyChangeEvent> heard = new ArrayList<>();
        // The list is returned live and grows as events arrive, so callers read it only after
        // acting.
        entity.addPropertyChangeListener(heard::add);
        return heard;
    }

    private static List<String> describe(List<PropertyChangeEvent> events) {
        List<String> described = new ArrayList<>();
        for (PropertyChangeEvent event : events) {
            // For example, setting value from null to a gives value null->a.
            described.add(event.getPropertyName() + " " + event.getOldValue() + "->" + event.getNewValue());
        }
        return described;
    }
}
