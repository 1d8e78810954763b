package unnamed;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

public abstract class WebSourceParamsFactory {

    /** Creates a {@link WebSourceParams.Builder} object with the associated source uri. */
    public static WebSourceParams.Builder createBuilder(Uri sourceRegistrationUri) {
        return new WebSourceParams.Builder(sourceRegistrationUri);
    }
}
