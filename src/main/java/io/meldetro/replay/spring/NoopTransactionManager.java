package io.meldetro.replay.spring;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Транзакционный менеджер, который позволяет вызвать бин с аннотацией {@link org.springframework.transaction.annotation.Transactional}.
 * Данный транзакционный менеджер не имеет никакой логики и просто вызывает код метода.
 */
public final class NoopTransactionManager extends AbstractPlatformTransactionManager {

    public NoopTransactionManager() {
        // NESTED inside a transaction starts another empty one, as there are no savepoints.
        setNestedTransactionAllowed(true);
    }

    @NonNull
    @Override
    protected Object doGetTransaction() {
        // A fresh token per call; nothing is held in it.
        return new Object();
    }

    /**
     * Nothing is bound to the thread, so the called code uses whatever resources it obtains
     * itself.
     */
    @Override
    protected void doBegin(@NonNull Object transaction, @NonNull TransactionDefinition definition) {
    }

    @Override
    protected void doCommit(@NonNull DefaultTransactionStatus status) {
    }

    @Override
    protected void doRollback(@NonNull DefaultTransactionStatus status) {
    }

    @Override
    protected void doSetRollbackOnly(@NonNull DefaultTransactionStatus status) {
    }

    @Override
    protected boolean isExistingTransaction(@NonNull Object transaction) {
        // A boundary begun by this manager marks the thread's transaction active until it
        // completes or is suspended, so MANDATORY joins it and NEVER fails inside it.
        return TransactionSynchronizationManager.isActualTransactionActive();
    }

    @Override
    protected boolean useSavepointForNestedTransaction() {
        return false;
    }

    @Override
    protected void doCleanupAfterCompletion(@NonNull Object transaction) {
    }

    @NonNull
    @Override
    protected Object doSuspend(@NonNull Object transaction) {
        // Must be non-null as the suspended-resources holder; doResume ignores it.
        return new Object();
    }

    @Override
    protected void doResume(@Nullable Object transaction, @NonNull Object suspendedResources) {
    }
}
