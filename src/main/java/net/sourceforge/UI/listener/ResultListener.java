/*
 * Lets UpdateChecker drive the loading UI, the download and the install without depending on the
 * activity class.
 */
package net.sourceforge.UI.listener;

/**
 * What ActivityWebDetail does for UpdateChecker: shows the loading dialog as a request starts,
 * hides it as the request ends, downloads the update and installs it.
 */
public interface ResultListener {

    void showLoading();

    void hideLoading();

    void downloadUpdate();

    void installUpdate();
}
