/*
 * An artist as a list entry: its name gives the title and its image the picture, the subtitle is
 * always empty, and getContentIntent builds a "uiEvent" intent that carries the artist's id.
 */
package ir.renvavik.app.model;

import android.content.Intent;

import ir.renvavik.app.R;

public class Artist implements Material {

  /**
   * Sent as the "artistId" extra of the intent that getContentIntent builds.
   */
  public String id;
  public String artisticName;
  public String artistImage;

  @Override
  public String getTitle() {
    return artisticName;
  }

  @Override
  public String getImageUrl() {
    return artistImage;
  }

  /**
   * Intent with event 5, fragment 5 and this artist's id, as AlbumFragment sends it.
   */
  @Override
  public Intent getContentIntent() {
    return new Intent("uiEvent")
        .putExtra("event", 5)
        .putExtra("fragment", 5)
        .putExtra("artistId", id);
  }

  @Override
  public String getSubTitle() {
    return "";
  }

  @Override
  public int getDefaultDrawable() {
    return R.drawable.default_user;
  }
}
