/*
 * Turns one ad JSON object into public fields: landing and deeplink URLs, a direct-deeplink flag
 * and a creative holding title, description, images, videos, icon and template type. Parsing is
 * lenient: missing keys fall back to org.json defaults, non-object array entries are skipped, and
 * an exception is logged, keeping whatever was parsed before it.
 */
package com.sy.adsdk.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdResponse {

  /**
   * 广告落地页
   */
  public String landingUrl;

  /**
   * deeplink 链接
   */
  public String deeplinkUrl;

  /**
   * 广告创意物料
   */
  public AdMaterial material;

  /**
   * 是否[ 直接唤起 deeplink ]
   */
  public boolean deeplinkDirect;

  public AdResponse() {
  }

  /**
   * A null argument throws at the first read, is logged, and leaves every field at its default;
   * material stays null when "adm" is absent.
   */
  public AdResponse(JSONObject data) {
    try {
      landingUrl = data.optString("land");
      deeplinkUrl = data.optString("deeplink");
      JSONObject admJo = data.optJSONObject("adm");
      if (admJo != null) {
        material = new AdMaterial(admJo);
      }
      // Only a "ddp" of exactly 1 sets the flag; a missing key reads as 0.
      deeplinkDirect = data.optInt("ddp", 0) == 1;
    } catch (Throwable e) {
      SdkLogger.instance.error(e);
    }
  }

  public static class AdMaterial {
    /**
     * 广告文案资源
     */
    public String title = "";
    public String description = "";

    /**
     * 广告视频资源
     */
    public List<VideoMaterial> videos;

    /**
     * 广告图片资源
     */
    public List<ImageMaterial> images;

    /**
     * 应用图标资源
     */
    public ImageMaterial icon = null;

    public int templateType;

    public AdMaterial() {
    }

    public AdMaterial(JSONObject o) {
      try {
        templateType = o.optInt("template_type");

        // Both lists are created before any array is read, so after this constructor they are
        // non-null and just empty when "imgs" or "videos" is missing; the no-arg constructor
        // leaves them null.
        images = new ArrayList<>();
        JSONArray imagesJA = o.optJSONArray("imgs");
        if (imagesJA != null && imagesJA.length() > 0) {
          for (int i = 0; i < imagesJA.length(); i++) {
            JSONObject imgJO = imagesJA.optJSONObject(i);
            if (imgJO != null) {
              images.add(new ImageMaterial(imgJO));
            }
          }
        }

        videos = new ArrayList<>();
        JSONArray videosJA = o.optJSONArray("videos");
        if (videosJA != null && videosJA.length() > 0) {
          for (int i = 0; i < videosJA.length(); i++) {
            JSONObject videoJO = videosJA.optJSONObject(i);
            if (videoJO != null) {
              videos.add(new VideoMaterial(videoJO));
            }
          }
        }

        // Title and description come from the "text" key of nested objects; without the object the
        // field keeps its initial value.
        JSONObject titleObj = o.optJSONObject("title");
        if (titleObj != null) {
          title = titleObj.optString("text");
        }

        JSONObject descObj = o.optJSONObject("desc");
        if (descObj != null) {
          description = descObj.optString("text");
        }

        JSONObject iconObj = o.optJSONObject("icon");
        if (iconObj != null) {
          icon = new ImageMaterial(iconObj);
        }
      } catch (Throwable e) {
        SdkLogger.instance.error(e);
      }
    }

    public static class ImageMaterial {
      public String url;
      public int width;
      public int height;

      public ImageMaterial() {
      }

      public ImageMaterial(JSONObject data) {
        url = data.optString("url");
        width = data.optInt("width");
        height = data.optInt("height");
      }
    }

    public static class VideoMaterial {
      public String url;
      public int duration;

      public VideoMaterial() {
      }

      public VideoMaterial(JSONObject data) {
        url = data.optString("url");
        duration = data.optInt("duration");
      }
    }
}
}
