/*
 * Maps RxJava's Subscriber callbacks onto four abstract hooks, so every request ends in
 * onFinished, whether it succeeds or fails.
 */
package com.assessment.ginkobaby;

import java.io.IOException;

import rx.Subscriber;

/**
 * One request's reply: onSuccess with it, then onFinished; a failure calls onFinished and
 * onNetworkError (no connection) or onErrorMessage (anything else).
 */
public abstract class RequestSubscriber<T> extends Subscriber<T> {

    public abstract void onSuccess(T response);

    public abstract void onFinished();

    public abstract void onNetworkError();

    public abstract void onErrorMessage(String message);

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    @Override
    public void onCompleted() {
        onFinished();
    }

    @Override
    public void onError(Throwable e) {
        LogUtil.logError(e);
        // onFinished runs before either error hook, so any cleanup done there comes before the
        // error is handled.
        onFinished();
        if (e instanceof IOException) {
            onNetworkError();
        } else {
            // getMessage can be null, and null is then passed on unchanged.
            onErrorMessage(e.getMessage());
        }
    }
}
