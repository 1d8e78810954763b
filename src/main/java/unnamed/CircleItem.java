package unnamed;

/**
 * One entry of the circle data: an app or site (hot list), a class (class list) or a banner.
 * img_url may be a path on the app's server; getImgUrl gives the full address.
 */
public class CircleItem {
    public String imgUrl;
    public String name;
    public String url;
    public String packageName;

    public CircleItem(String imgUrl, String name, String url, String packageName) {
        this.imgUrl = imgUrl;
        this.name = name;
        this.url = url;
        this.packageName = packageName;
    }

    public CircleItem(String imgUrl, String name, String url) {
        this(imgUrl, name, url, "");
    }

    public CircleItem(String imgUrl, String url) {
        this(imgUrl, "", url, "");
    }

    public String getImgUrl() {
        if (imgUrl.startsWith("/") && !imgUrl.startsWith("//")) {
            return HeaderUtils.getBaseUrl() + imgUrl;
        }
        return AppHelper.formatUrl(imgUrl);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }
}
