/*
 * Purchasable products, each linking a store SKU to a content package type and an item type; only
 * the SKU has a getter.
 */
package otv.zedtema.video.billing;

import otv.zedtema.video.network.PackageType;

public enum BillingProduct {
    ADDITIONAL_CONTENT("package_1", PackageType.VOD, BillingItemType.SUB),
    ;

    private final String sku;
    private final PackageType packageType;
    private final BillingItemType itemType;

    BillingProduct(String sku, PackageType packageType, BillingItemType itemType) {
        this.sku = sku;
        this.packageType = packageType;
        this.itemType = itemType;
    }

    public String getSku() {
        return sku;
    }
}
