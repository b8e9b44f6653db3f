/**
 * Shows an ad as the banner of a screen (on the UI thread) and logs the view.
 */
final class AdLoadTask implements Runnable {
    private final AdManager mgr;
    private final AdEntry ad;
    private final Screen screen;

    AdLoadTask(AdManager mgr, AdEntry ad, Screen screen) {
        this.mgr = mgr;
        this.ad = ad;
        this.screen = screen;
        // Constructing the task schedules it on the UI thread, so callers must not post it again.
        AppConfig.getInstance().post(this);
    }

    public final void run() {
        Image img = mgr.decodeAdImage(ad);
        // An image that does not decode leaves the banner and the ad state unchanged and logs no
        // view.
        if(img == null) {
            return;
        }
        // the shown banner is the ad "Open Ad" opens
        AdManager.setAdUrl(mgr, ad.getUrl());
        AdManager.setAdType(mgr, ad.getType());
        AdManager.forceBannerMode(mgr, true);
        AdManager.setAdId(mgr, ad.getAdId());
        AdManager.setAdCode(mgr, ad.getAdCode());
        // The view is logged with the time it was shown, before the banner is set.
        mgr.logAdEvent(new TrackRecord(0, true, ad.getAdId(), System.currentTimeMillis(), ad.getAdCode(), true, ad.getType()));
        screen.setBanner(img);
    }
}
