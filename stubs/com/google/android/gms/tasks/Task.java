/*
 * Stand-in for Google Play services' Task (a sign-in service's library, not served here), called
 * members only. A task is complete once complete() is called; each listener is called when the
 * task completes, or at once when it already has.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult>
{
    private boolean m_complete = false;
    private TResult m_result;
    private Exception m_exception;
    private boolean m_canceled;
    private final List<OnCompleteListener<TResult>> m_listeners = new ArrayList<>();

    /**
     * Completes the task with a result, a failure or a cancellation, and calls its listeners.
     */
    public Task<TResult> complete(TResult result, Exception exception, boolean canceled)
    {
        m_result = result;
        m_exception = exception;
        m_canceled = canceled;
        m_complete = true;
        for (OnCompleteListener<TResult> listener : m_listeners)
        {
            listener.onComplete(this);
        }
        m_listeners.clear();
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        if (m_complete)
        {
            listener.onComplete(this);
        }
        else
        {
            m_listeners.add(listener);
        }
        return this;
    }

    public boolean isSuccessful()
    {
        return m_complete && m_exception == null && !m_canceled;
    }

    public boolean isCanceled()
    {
        return m_canceled;
    }

    public TResult getResult()
    {
        return m_result;
    }

    public Exception getException()
    {
        return m_exception;
    }
}
