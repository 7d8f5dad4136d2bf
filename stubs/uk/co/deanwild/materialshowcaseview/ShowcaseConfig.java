// Stand-in for uk.co.deanwild.materialshowcaseview.ShowcaseConfig of the showcase library
// (com.github.deano2390:MaterialShowcaseView), which is not served here: settings a sequence hands to its items.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    Integer maskColor;

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
    }
}
