package org.galvirio.ccs.localdb.configdb.dao;

import java.util.List;
import java.util.logging.Level;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.galvirio.ccs.localdb.configdb.model.HqlDAO;
import org.galvirio.ccs.localdb.configdb.model.PackCst;

/**
 * Standardize an Hibernate Access to data.
 */
public class HibernateDAO extends HqlDAO {

    protected SessionFactory sessionFactory;
    Session session;
    Transaction currentTransaction;
    private boolean exceptionFired;

    /**
     * Adapts a Hibernate Session to HqlDAO.AbstractSession, so the base class works only through
     * its own interface and never holds a Session directly.
     */
    class SessionDelegate implements HqlDAO.AbstractSession {

        Session session;

        SessionDelegate(Session session) {
            this.session = session;
        }

        @Override
        public void save(Object o) throws org.hibernate.HibernateException {
            session.save(o);
        }

        @Override
        public void saveOrUpdate(Object o) throws org.hibernate.HibernateException {
            session.saveOrUpdate(o);
        }

        @Override
        public void delete(Object o) throws HibernateException {
            session.delete(o);
        }

        @Override
        public void flush() {
            session.flush();
        }

        @Override
        public AbstractQuery createQuery(final String s) {
            return new AbstractQuery() {

                // The query is built once, against this delegate's session, when the AbstractQuery
                // is created. Each list() call runs that same query again.
                Query query = SessionDelegate.this.session.createQuery(s);

                @Override
                public List list() {
                    return query.list();
                }
            };
        }
    }

    public HibernateDAO() {
        this(null);
    }

    public HibernateDAO(SessionFactory fac) {
        sessionFactory = fac;
        // A session is opened and registered through setSession as soon as the DAO is built with a
        // factory, before any begin().
        if (fac != null) {
            session = openSession();
        }
    }

    /**
     * @return the sessionFactory
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void begin() {
        PackCst.CURLOG.fine("begin transaction");
        // Each transaction swaps in the factory's current session. Statements issued after begin()
        // use that session, and the one opened in the constructor is closed.
        Session previous = session;
        session = getCurrentSession();
        if (previous != null && previous != session && previous.isOpen()) {
            previous.close();
        }
        // Reset on every begin(). end() commits only while this stays false.
        exceptionFired = false;
        currentTransaction = session.beginTransaction();
    }

    @Override
    public void end() {
        PackCst.CURLOG.fine("end transaction");
        if (!exceptionFired) {
            // Pending saves are flushed before the commit, so they become part of this
            // transaction.
            session.flush();
            currentTransaction.commit();
            // Cleared after the commit, so a later fail() does not roll back an already committed
            // transaction.
            currentTransaction = null;
        }
    }

    @Override
    public void fail() {
        // Does nothing when begin() was never called or end() has already committed.
        if (currentTransaction != null) {
            currentTransaction.rollback();
        }
    }

    @Override
    public void fail(Throwable th) {
        PackCst.CURLOG.log(Level.SEVERE, "", th);
        fail();
    }

    @Override
    public void close() {
        // Closes the session and then the whole factory. No new session can be obtained from this
        // DAO afterwards.
        session.close();
        sessionFactory.close();
    }

    /**
     * Search for an already opened session, if there is none opens a session
     *
     * @return an Hibernate Session
     */
    protected Session getCurrentSession() {
        Session res = sessionFactory.getCurrentSession();
        // Both session getters register a new delegate, so the base class always works on the
        // session obtained most recently.
        setSession(new SessionDelegate(res));
        return res;
    }

    final protected Session openSession() {
        Session res = sessionFactory.openSession();
        setSession(new SessionDelegate(res));
        return res;

    }

    /**
     * used for debug purposes
     *
     * @param table
     * @return a flat view of the selected table
     */
    public List dumpTable(String table) {
        begin();
        List res = session.createSQLQuery("Select * from " + table).list();
        // Also closes the session factory, so the DAO cannot be used after a dump.
        close();
        return res;
    }
}
