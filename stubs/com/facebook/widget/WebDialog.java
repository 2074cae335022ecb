/*
 * Stand-in for the Facebook SDK's WebDialog (a sign-in service), called members only: a plain
 * Dialog. When the user sends it, it is dismissed and its listener gets the request's values;
 * when the user cancels it, the listener gets a FacebookException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog
{
    public interface OnCompleteListener
    {
        public void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder
    {
        private final Context m_context;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        public Builder(Context context, Session session, String action, Bundle parameters)
        {
            m_context = context;
            m_parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener)
        {
            m_listener = listener;
            return this;
        }

        public WebDialog build()
        {
            return new WebDialog(m_context, m_parameters, m_listener);
        }
    }

    private boolean m_cancelled = false;

    private WebDialog(Context context, Bundle parameters, OnCompleteListener listener)
    {
        super(context);
        setOnDismissListener(dialog -> {
            if (listener != null)
            {
                listener.onComplete(m_cancelled ? null : parameters,
                    m_cancelled ? new FacebookException("User cancelled the dialog") : null);
            }
        });
    }

    @Override
    public void cancel()
    {
        m_cancelled = true;
        super.cancel();
    }
}
