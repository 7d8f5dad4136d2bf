package app.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription products of the app.
 */
public final class BillingProducts {

    public static final String PRO_MONTHLY = "pro_monthly";
    public static final String PRO_YEARLY = "pro_yearly";

    private BillingProducts() {
    }

    /** Products of the given type ("subs") for a product details query. */
    public static List<QueryProductDetailsParams.Product> getProductList(String productType) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : new String[]{PRO_MONTHLY, PRO_YEARLY}) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build());
        }
        return list;
    }
}
