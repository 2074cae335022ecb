/*
 * Stand-in for Google Play services' OnCompleteListener (not served here), called members only.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
    public void onComplete(Task<TResult> task);
}
