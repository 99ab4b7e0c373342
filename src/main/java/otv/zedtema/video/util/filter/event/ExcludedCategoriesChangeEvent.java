/*
 * Posted by FilterManager.setExcludedCategories with the channel id as key.
 */
package otv.zedtema.video.util.filter.event;

public class ExcludedCategoriesChangeEvent extends BaseFilterEvent {

    public ExcludedCategoriesChangeEvent(String key) {
        super(key);
    }
}
