/*
 * Captures the creating thread's RiskSession and Spring Security Authentication when the job is
 * constructed. run() installs both on whatever thread executes the job and registers the job as
 * headless work on that session. It then calls the subclass's runInTransaction inside a new
 * transaction from the "transactionManager" bean. Just before that call, it builds JDBC templates
 * over the "stressDataSource" and "stressSSRDataSource" beans for the subclass to use. A finally
 * block restores the executing thread's previous session and authentication and unregisters the
 * job, so a pooled thread does not keep them.
 */
package com.ralnoro.stress.runnable;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.util.BeanGetter;

import org.apache.commons.logging.Log;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base class that handles grabbing the current session, setting it in the
 * RiskSessionHolder, then running the job inside a transaction.
 */
public abstract class TransactionalRunnable implements Runnable {
    protected final RiskSession session;
    private final Authentication auth;
    private final Log log;
    /**
     * The three templates stay null until run() assigns them inside the transaction callback, so
     * subclasses should only use them from runInTransaction.
     */
    protected JdbcTemplate jdbcTemplate;
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    protected JdbcTemplate ssrJdbcTemplate;

    /** Implement this to do work in a transaction. */
    protected abstract void runInTransaction();

    /**
     * Constructs a new TransactionalRunnable.
     */
    public TransactionalRunnable(Log log) {
        // The constructor runs in the context of the creator,
        // so we can grab the session of that creator.
        this.session = RiskSessionHolder.getSession();
        // Taken here as well because run() usually executes on another thread, whose security
        // context would not hold the creator's authentication.
        this.auth = SecurityContextHolder.getContext().getAuthentication();
        this.log = log;
    }


    @Override
    public final void run() {
        // The log is optional; passing null turns off the begin and end trace.
        if (log != null) {
            log.debug("BEGIN run() for " + this.getClass().getName());
        }
        // Whatever the executing thread held before is saved, possibly null, so the finally block
        // can put it back.
        final RiskSession previousSession = RiskSessionHolder.getSession();
        final Authentication previousAuth = SecurityContextHolder.getContext().getAuthentication();
        RiskSessionHolder.setSession(session);
        session.addHeadlessWork(this);

        SecurityContextHolder.getContext().setAuthentication(auth);
        try {
            DataSourceTransactionManager txManager =
            		(DataSourceTransactionManager) BeanGetter.getBean("transactionManager");
            TransactionTemplate txTemplate = new TransactionTemplate(txManager);
            // REQUIRES_NEW suspends any transaction already bound to the thread, so this job
            // commits or rolls back on its own.
            txTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);

            txTemplate.execute(new TransactionCallback<Object>() {
                public Object doInTransaction(TransactionStatus status) {

                	AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean)
                    		BeanGetter.getBean("stressDataSource");
                    // Templates are rebuilt on every run from the bean lookups, so each execution
                    // gets templates bound to the current data source beans.
                    jdbcTemplate = new JdbcTemplate(dataSource);
                    namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

                    AtomikosNonXADataSourceBean ssrDataSource = (AtomikosNonXADataSourceBean)
                    		BeanGetter.getBean("stressSSRDataSource");
                    // Create a JdbcTemplate for the SSR data source
                    ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);
                    runInTransaction();
                    // The return value is unused; a runtime exception from runInTransaction rolls
                    // the transaction back and then propagates through the finally block.
                    return null;
                }
            });

        } finally {
            // Restoration runs even when the transaction fails, so the thread's earlier context
            // and the session's headless-work registration are not left stale.
            SecurityContextHolder.getContext().setAuthentication(previousAuth);
            RiskSessionHolder.setSession(previousSession);
            session.removeHeadlessWork(this);
        }
        if (log != null) {
            log.debug("END run() for " + this.getClass().getName());
        }
    }
}
