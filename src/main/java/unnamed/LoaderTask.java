package unnamed;

/** Runs one loading step of the loading bar off the paint thread. */
public final class LoaderTask implements Runnable {
    public void run() {
        try {
            LoadingScreen.loadCurrent();
        } finally {
            LoadingScreen.stopLoad();
        }
    }
}
