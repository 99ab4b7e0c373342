/*
 * Read-only description of one media rendition: quality label, codecs, file name, pixel
 * dimensions, size and bitrate, plus a nested holder of address strings keyed by scheme. No
 * constructor or setters exist here, so every value stays at its default until filled from
 * outside.
 */
package otv.zedtema.video.network.model;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class ContentUrl
{
    private Urls urls;
    private String quality, codecs, filename;
    private int height, width, filesize, bitrate;

    public Urls getUrls()
    {
        return urls;
    }

    public String getQuality()
    {
        return quality;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getFilesize()
    {
        return filesize;
    }

    public String getCodecs()
    {
        return codecs;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    @SuppressWarnings("unused")
    public static class Urls
    {
        /**
         * Each field holds one address string; any of them may be null when left unset.
         */
        private String rtmp, hls,
                ss, rtsp, hds;

        public String getSs()
        {
            return ss;
        }

        public String getHds()
        {
            return hds;
        }

        public String getRtsp()
        {
            return rtsp;
        }

        public String getHls()
        {
            return hls;
        }

        public String getRtmp()
        {
            return rtmp;
        }
    }
}
