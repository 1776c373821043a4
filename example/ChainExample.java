/*
 * Does the host's part for the entities: creates the EntityManagerFactory for unit
 * testcomposition on an in-memory HSQLDB, stores a Level1 -> Level5 chain holding the five values
 * given on the command line, loads it back, changes one value and deletes the chain.
 */
import com.company.testcomposition.entity.Level1;
import com.company.testcomposition.entity.Level2;
import com.company.testcomposition.entity.Level3;
import com.company.testcomposition.entity.Level4;
import com.company.testcomposition.entity.Level5;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class ChainExample {

    public static void main(String[] args) {
        // Exactly five values are needed, one per level; any other count prints the usage line and
        // ends the process with status 2 before a factory is made.
        if (args.length != 5) {
            System.err.println("usage: ChainExample VALUE1 VALUE2 VALUE3 VALUE4 VALUE5");
            System.exit(2);
        }
        // Only the JDBC URL and log level are given here and everything else comes from
        // persistence unit testcomposition; the database is in memory, so nothing stored outlives
        // the process.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("testcomposition", Map.of(
                "javax.persistence.jdbc.url", "jdbc:hsqldb:mem:example",
                "eclipselink.logging.level", "WARNING"));

        Level1 level1 = new Level1();
        Level2 level2 = new Level2();
        Level3 level3 = new Level3();
        Level4 level4 = new Level4();
        Level5 level5 = new Level5();
        level1.setValue(args[0]);
        level2.setValue(args[1]);
        level3.setValue(args[2]);
        level4.setValue(args[3]);
        level5.setValue(args[4]);
        // Each link is set on both sides: the child points to its parent here, and below the
        // parent holds a one-element set of that child.
        level2.setLevel1(level1);
        level3.setLevel2(level2);
        level4.setLevel3(level3);
        level5.setLevel4(level4);
        level1.setLevels2(Set.of(level2));
        level2.setLevels3(Set.of(level3));
        level3.setLevels4(Set.of(level4));
        level4.setLevels5(Set.of(level5));
        // All five entities are persisted in one transaction, parent before child, and written
        // when inTransaction commits.
        inTransaction(emf, em -> {
            em.persist(level1);
            em.persist(level2);
            em.persist(level3);
            em.persist(level4);
            em.persist(level5);
        });
        Object id5 = emf.getPersistenceUnitUtil().getIdentifier(level5);
        Object id1 = emf.getPersistenceUnitUtil().getIdentifier(level1);
        // Emptying the shared cache makes the next find read Level5 from the database instead of
        // handing back the instances stored above.
        emf.getCache().evictAll();

        inTransaction(emf, em -> {
            // The print walks from Level5 up to Level1 one getter at a time; given a b c d e it
            // prints e -> d -> c -> b -> a.
            Level5 loaded = em.find(Level5.class, id5);
            System.out.println("loaded: " + loaded.getValue() + " -> " + loaded.getLevel4().getValue()
                    + " -> " + loaded.getLevel4().getLevel3().getValue()
                    + " -> " + loaded.getLevel4().getLevel3().getLevel2().getValue()
                    + " -> " + loaded.getLevel4().getLevel3().getLevel2().getLevel1().getValue());
            // The loaded Level1 is managed in this persistence context, so setting its value is
            // enough and the commit in inTransaction writes it without a merge call.
            loaded.getLevel4().getLevel3().getLevel2().getLevel1().setValue(args[0] + "-changed");
        });

        inTransaction(emf, em -> {
            // A fresh entity manager sees the committed value, for example a-changed when the
            // first argument was a.
            Level1 loaded = em.find(Level1.class, id1);
            System.out.println("after commit: Level1 value " + loaded.getValue());
            em.remove(loaded);
        });

        EntityManager em = emf.createEntityManager();
        for (int level = 1; level <= 5; level++) {
            // The table name is built from the loop counter, TESTCOMPOSITION_LEVEL1 up to
            // TESTCOMPOSITION_LEVEL5, and counted with native SQL so no entity is loaded.
            Object rows = em.createNativeQuery("SELECT COUNT(*) FROM TESTCOMPOSITION_LEVEL" + level).getSingleResult();
            System.out.println("after remove: TESTCOMPOSITION_LEVEL" + level + " rows " + rows);
        }
        em.close();
        emf.close();
    }

    /**
     * Each call gets its own entity manager and closes it after commit, so entities found in one
     * unit of work are detached in the next and must be found again by id.
     */
    private static void inTransaction(EntityManagerFactory emf, Consumer<EntityManager> work) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        work.accept(em);
        em.getTransaction().commit();
        em.close();
    }
}
