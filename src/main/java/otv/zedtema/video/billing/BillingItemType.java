/*
 * Item kinds, each of whose toString yields its raw type string, "subs" or "inapp".
 */
package otv.zedtema.video.billing;

public enum BillingItemType {
    SUB("subs"), IN_APP("inapp");

    private final String value;

    BillingItemType(String v) {
        value = v;
    }

    @Override
    public String toString() {
        return value;
    }
}
