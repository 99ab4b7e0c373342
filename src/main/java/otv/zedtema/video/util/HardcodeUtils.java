/*
 * Holds built-in channel data keyed by remote id: name, stream url, icon resource and quality bit
 * flags. getAllChannels and addMissingChannels turn map entries into TvChannel objects, adding
 * only ids not already in the list. For an unknown id the per-channel getters return null and the
 * quality checks return true. All state is one static map shared by every caller.
 */
package otv.zedtema.video.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.model.TvChannel;

public class HardcodeUtils {
    private static final Map<String, HardcodedChannel> hardcodedChannels = new HashMap<>();

    public static List<TvChannel> getAllChannels() {
        // Sized to the number of entries, because starting from an empty list adds every entry.
        List<TvChannel> list = new ArrayList<TvChannel>(hardcodedChannels.keySet().size());

        addMissingChannels(list);

        return list;
    }

    /**
     * Changes the given list in place and ignores a null list. Each channel in it must have a
     * non-null remote id, since equals is called on it.
     */
    public static void addMissingChannels(List<TvChannel> channels) {
        if (channels == null) {
            return;
        }

        for (String hardcodedChannelRemoteId : hardcodedChannels.keySet()) {
            boolean exists = false;
            for (TvChannel channel : channels) {
                if (channel.getRemoteId().equals(hardcodedChannelRemoteId)) {
                    exists = true;
                }
            }

            // Only ids that match no channel in the list are added, so calling this twice adds
            // nothing the second time.
            if (exists) {
                continue;
            }

            HardcodedChannel hardcodedChannel = hardcodedChannels.get(hardcodedChannelRemoteId);

            // An added channel carries the built-in name; the other constructor arguments are left
            // as null, null and false.
            channels.add(new TvChannel(hardcodedChannelRemoteId, hardcodedChannel.getName(), null, null, false));
        }
    }

    public static String getChannelUrl(String remoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(remoteId);

        // An unknown id gives null rather than a url.
        return (hardcodedChannel != null ? hardcodedChannel.getUrl() : null);
    }

    public static Integer getChannelIconResId(String remoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(remoteId);

        // An unknown id gives null; getDefaultIconResId supplies a resource that can be used in
        // that case.
        return (hardcodedChannel != null ? hardcodedChannel.getIconResId() : null);
    }

    /**
     * Whether the channel offers its low-quality stream (flag 1); normal, high and very high are
     * flags 2, 4 and 8. Unknown channels count as having every flag set.
     */
    public static boolean isLowQualityEnabled(String channelRemoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(channelRemoteId);

        return (hardcodedChannel != null ? hasFlag(hardcodedChannel.getFlags(), 1) : true);
    }

    public static boolean isNormalQualityEnabled(String channelRemoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(channelRemoteId);

        // Normal quality is flag 2, checked the same way as flag 1 in isLowQualityEnabled.
        return (hardcodedChannel != null ? hasFlag(hardcodedChannel.getFlags(), 2) : true);
    }

    public static boolean isHighQualityEnabled(String channelRemoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(channelRemoteId);

        return (hardcodedChannel != null ? hasFlag(hardcodedChannel.getFlags(), 4) : true);
    }

    public static boolean isVeryHighQualityEnabled(String channelRemoteId) {
        HardcodedChannel hardcodedChannel = hardcodedChannels.get(channelRemoteId);

        return (hardcodedChannel != null ? hasFlag(hardcodedChannel.getFlags(), 8) : true);
    }

    public static Integer getDefaultIconResId() {
        return R.drawable.channel_default;
    }

    /**
     * True only when every bit of flag is set. For example, flags 5 (1|4) give true for 4 and
     * false for 2, and a flag of 6 needs both 2 and 4.
     */
    public static boolean hasFlag(int flagsSet, int flag) {
        return (flagsSet & flag) == flag;
    }

    /**
     * One built-in channel. It has getters only, so entries can't be changed through this class.
     */
    private static class HardcodedChannel {
        private String name;
        private Integer iconResId;
        private String url;
        private int flags;

        public String getName() {
            return name;
        }

        public Integer getIconResId() {
            return iconResId;
        }

        public String getUrl() {
            return url;
        }

        public int getFlags() {
            return flags;
        }
    }
}
