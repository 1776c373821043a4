/*
 * Runs each test against its own in-memory HSQLDB: storeChain persists a Level1 to Level5 chain
 * holding v1 to v5 and then reopens the factory, so later finds read from the database rather than
 * the shared cache. Tests check row counts per table through native SQL and descriptor settings
 * through EclipseLink's server session. They also cover lazy parent loading, committed changes,
 * partial fetch and deletion of compositions. The five entity fields keep their ids, which id()
 * reads back for lookups in whichever factory is current.
 */
package com.company.testcomposition.entity;

import com.haulmont.cuba.core.entity.StandardEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.config.QueryHints;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.descriptors.PersistenceObjectInstantiationPolicy;
import org.eclipse.persistence.jpa.JpaHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Storing, changing, partly loading and deleting entities through persistence unit testcomposition on an in-memory HSQLDB, as the example uses it. */
class PersistenceJobsTest {

    /**
     * Incremented once per test instance, one per test under JUnit's default per-method lifecycle,
     * so each test's URL names a different database, jobs1, jobs2 and so on.
     */
    private static int databases;

    private final String url = "jdbc:hsqldb:mem:jobs" + ++databases;
    private EntityManagerFactory emf;
    private final Level1 level1 = new Level1();
    private final Level2 level2 = new Level2();
    private final Level3 level3 = new Level3();
    private final Level4 level4 = new Level4();
    private final Level5 level5 = new Level5();

    @BeforeEach
    void storeChain() {
        // The first reopen finds no factory; the second, after persisting, closes it and switches
        // schema generation off.
        reopen();
        level1.setValue("v1");
        level2.setValue("v2");
        level3.setValue("v3");
        level4.setValue("v4");
        level5.setValue("v5");
        level2.setLevel1(level1);
        level3.setLevel2(level2);
        level4.setLevel3(level3);
        level5.setLevel4(level4);
        level1.setLevels2(Set.of(level2));
        level2.setLevels3(Set.of(level3));
        level3.setLevels4(Set.of(level4));
        level4.setLevels5(Set.of(level5));
        inTransaction(em -> List.of(level1, level2, level3, level4, level5).forEach(em::persist));
        reopen();
    }

    /** A new factory has an empty shared cache, so what it finds comes from the database. */
    private void reopen() {
        // A mutable copy of the properties is needed because the second and later calls add one.
        Map<String, String> properties = new HashMap<>(Map.of("javax.persistence.jdbc.url", url, "eclipselink.logging.level", "WARNING"));
        if (emf != null) {
            emf.close();
            // With the action none, the new factory leaves the tables and rows already stored as
            // they are.
            properties.put("javax.persistence.schema-generation.database.action", "none");
        }
        emf = Persistence.createEntityManagerFactory("testcomposition", properties);
    }

    @AfterEach
    void close() {
        emf.close();
    }

    @Test
    void storeChainAndLoadItBack() {
        // Exactly one row per table after setup, listed Level1 to Level5.
        assertEquals(List.of(1L, 1L, 1L, 1L, 1L), rowCounts());
        for (Class<?> type : List.of(Level1.class, Level2.class, Level3.class, Level4.class, Level5.class)) {
            // Every descriptor must use PersistenceObjectInstantiationPolicy; the loop fails at
            // the first one that does not.
            assertInstanceOf(PersistenceObjectInstantiationPolicy.class, descriptor(type).getInstantiationPolicy());
        }

        Level5 loaded = emf.createEntityManager().find(Level5.class, id(level5));
        // Finding Level5 must not load its parent; only calling getLevel4 instantiates the holder.
        assertFalse(loaded._persistence_level4_vh.isInstantiated(), "the parent is not loaded before it is asked for");
        Level4 parent4 = loaded.getLevel4();
        assertTrue(loaded._persistence_level4_vh.isInstantiated());
        Level1 top = parent4.getLevel3().getLevel2().getLevel1();
        assertEquals(List.of("v5", "v4", "v3", "v2", "v1"), List.of(loaded.getValue(), parent4.getValue(),
                parent4.getLevel3().getValue(), parent4.getLevel3().getLevel2().getValue(), top.getValue()));
        // Walking back down through each one-element child set from the top reaches the very
        // instance found, because all loads happen in the same entity manager.
        assertSame(loaded, top.getLevels2().iterator().next().getLevels3().iterator().next()
                .getLevels4().iterator().next().getLevels5().iterator().next());
    }

    @Test
    void changeOnLoadedEntityIsCommitted() {
        // Attribute change tracking is expected on Level3, and a managed instance must carry a
        // change listener, through which the plain setter calls below reach the commit.
        assertTrue(descriptor(Level3.class).getObjectChangePolicy().isAttributeChangeTrackingPolicy());
        inTransaction(em -> {
            Level3 loaded = em.find(Level3.class, id(level3));
            assertNotNull(loaded._persistence_getPropertyChangeListener());
            loaded.setValue("changed");
            // Clearing Level5's parent is committed too, so after the reopen it loads with no
            // Level4.
            em.find(Level5.class, id(level5)).setLevel4(null);
        });
        reopen();

        EntityManager em = emf.createEntityManager();
        assertEquals("changed", em.find(Level3.class, id(level3)).getValue());
        assertNull(em.find(Level5.class, id(level5)).getLevel4());
    }

    @Test
    void partlyLoadedEntityLoadsValueOnReadAndOnSet() {
        Level2 partial = fetchIdOnly(emf.createEntityManager(), "testcomposition$Level2");
        // Loading only the id leaves the value field null when read directly; the getter then
        // loads v2 from the database.
        assertNull(partial.value);
        assertEquals("v2", partial.getValue());

        inTransaction(em -> {
            Level4 unfetched = fetchIdOnly(em, "testcomposition$Level4");
            assertFalse(unfetched._persistence_isAttributeFetched("value"));
            // A value set on an attribute that was not fetched is still committed, as the check
            // after the reopen shows.
            unfetched.setValue("set while unfetched");
        });
        reopen();
        assertEquals("set while unfetched", emf.createEntityManager().find(Level4.class, id(level4)).getValue());
    }

    @Test
    void removingAnEntityRemovesItsComposition() {
        // Removing Level3 deletes Level4 and Level5 with it but keeps its parents: counts 1, 1, 0,
        // 0, 0.
        inTransaction(em -> em.remove(em.find(Level3.class, id(level3))));
        assertEquals(List.of(1L, 1L, 0L, 0L, 0L), rowCounts());

        // Removing Level1 then deletes the remaining Level2 as well.
        inTransaction(em -> em.remove(em.find(Level1.class, id(level1))));
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L), rowCounts());
    }

    /**
     * The query has no where clause, so it relies on each table holding exactly one row, as
     * storeChain leaves it; the hint limits the fetch group to id.
     */
    private <E> E fetchIdOnly(EntityManager em, String entityName) {
        @SuppressWarnings("unchecked")
        E partial = (E) em.createQuery("select e from " + entityName + " e")
                .setHint(QueryHints.FETCH_GROUP_ATTRIBUTE, "id")
                .getSingleResult();
        return partial;
    }

    private List<Long> rowCounts() {
        EntityManager em = emf.createEntityManager();
        List<Long> counts = new ArrayList<>();
        for (int level = 1; level <= 5; level++) {
            Object count = em.createNativeQuery("SELECT COUNT(*) FROM TESTCOMPOSITION_LEVEL" + level).getSingleResult();
            // The count is read as Number and widened to long, so comparing it with List.of(1L,
            // ...) does not depend on the numeric type the driver returns.
            counts.add(((Number) count).longValue());
        }
        em.close();
        return counts;
    }

    private ClassDescriptor descriptor(Class<?> type) {
        // Descriptors come from this factory's server session, so they describe the unit as this
        // factory set it up.
        return JpaHelper.getServerSession(emf).getDescriptor(type);
    }

    private Object id(StandardEntity entity) {
        // Called on the test's own field entities, which the current factory does not manage, so
        // lookups after a reopen use ids taken from those objects.
        return emf.getPersistenceUnitUtil().getIdentifier(entity);
    }

    /**
     * One entity manager per call, closed after commit, as in the example's helper.
     */
    private void inTransaction(Consumer<EntityManager> work) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        work.accept(em);
        em.getTransaction().commit();
        em.close();
    }
}
