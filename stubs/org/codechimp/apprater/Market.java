// Stand-in for org.codechimp.apprater.Market (AppRater library, not served on Maven Central): the
// store whose page is opened for rating.
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public interface Market {
    Uri getMarketURI(Context context);
}
