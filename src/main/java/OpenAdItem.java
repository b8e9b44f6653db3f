/**
 * "Open Ad": opens the link of the ad last shown and logs the click.
 */
final class OpenAdItem extends Command {
    private final AdManager mgr;

    OpenAdItem(AdManager mgr, String label, Image icon) {
        super(label, icon);
        this.mgr = mgr;
    }

    public final void actionPerformed(ActionEvent evt) {
        String url = AdManager.getAdUrl(mgr);
        // Without an ad link nothing is logged or opened. The click is logged before the device is
        // asked to open the link.
        if(url != null) {
            mgr.logAdEvent(new TrackRecord(0, AdManager.isBannerMode(mgr), AdManager.getAdId(mgr), System.currentTimeMillis(),
                    AdManager.getAdCode(mgr), false, AdManager.getAdType(mgr)));
            MajiPlayerMidlet.request(url);
        }
    }
}
