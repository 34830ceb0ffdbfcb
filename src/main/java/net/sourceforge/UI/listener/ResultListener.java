package net.sourceforge.UI.listener;

/**
 * What ActivityWebDetail does for UpdateChecker: onComplete shows the loading dialog as a request
 * starts, onError hides it as the request ends, onCancel downloads the update, onFinish installs it.
 */
public interface ResultListener {

    void onComplete();

    void onError();

    void onCancel();

    void onFinish();
}
