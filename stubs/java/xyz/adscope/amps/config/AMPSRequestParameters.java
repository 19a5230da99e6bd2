// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.config;

public final class AMPSRequestParameters {
    private final String spaceId;
    private final int width;
    private final int height;
    private final int adCount;

    private AMPSRequestParameters(Builder builder) {
        spaceId = builder.spaceId;
        width = builder.width;
        height = builder.height;
        adCount = builder.adCount;
    }

    public String getSpaceId() {
        return spaceId;
    }

    /** In pixels; 0 when not given. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAdCount() {
        return adCount;
    }

    /** The timeout is accepted and not used: the stand-in answers at once. */
    public static final class Builder {
        private String spaceId;
        private int width;
        private int height;
        private int adCount = 1;

        public Builder setSpaceId(String spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public AMPSRequestParameters build() {
            return new AMPSRequestParameters(this);
        }
    }
}
