/**
 * "Browse Ads...": opens the ad browser.
 */
final class BrowseAdsItem extends Command {
    private final AdManager mgr;

    BrowseAdsItem(AdManager mgr, String label, Image icon) {
        super(label, icon);
        this.mgr = mgr;
    }

    /**
     * The event itself is not read; AdManager.browseAds opens the browser.
     */
    public final void actionPerformed(ActionEvent evt) {
        AdManager.browseAds(mgr);
    }
}
