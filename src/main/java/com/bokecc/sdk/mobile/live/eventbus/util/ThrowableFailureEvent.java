/*
 * Carries a Throwable as an EventBus event, with a flag that tells receivers whether to skip
 * showing error UI and an execution scope required by HasExecutionScope.
 */
package com.bokecc.sdk.mobile.live.eventbus.util;

/**
 * 异常事件类
 */
public class ThrowableFailureEvent implements org.greenrobot.eventbus.util.HasExecutionScope {
    protected final Throwable throwable;
    protected final boolean suppressErrorUi;

    /**
     * The one-argument form leaves suppressErrorUi false, so error UI is shown by default.
     */
    public ThrowableFailureEvent(Throwable throwable) {
        this.throwable = throwable;
        this.suppressErrorUi = false;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isSuppressErrorUi() {
        return suppressErrorUi;
    }

    /**
     * Neither constructor sets this field, so it stays null until setExecutionScope is called.
     */
    private Object executionScope;

    @Override
    public void setExecutionScope(Object executionScope) {
        this.executionScope = executionScope;
    }

    @Override
    public Object getExecutionScope() {
        return executionScope;
    }

    public ThrowableFailureEvent(Throwable throwable, boolean suppressErrorUi) {
        this.throwable = throwable;
        this.suppressErrorUi = suppressErrorUi;
    }
}
