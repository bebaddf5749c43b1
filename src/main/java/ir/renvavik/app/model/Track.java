/*
 * A track as a list entry: its name and primary image give the title and picture, and its first
 * owner gives the subtitle. Its content intent is a "uiEvent" carrying the "playbackToggle"
 * message and no track id.
 */
package ir.renvavik.app.model;

import android.content.Intent;

import ir.renvavik.app.R;

public class Track implements Material {

  public String id;
  public String name;
  public int listens;
  public String primaryImage;
  public String audioUrl;
  public Artist[] owners;
  public Genre[] genres;

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public String getImageUrl() {
    return primaryImage;
  }

  /**
   * Carries no event: the list screens test "message" and play the track themselves.
   */
  @Override
  public Intent getContentIntent() {
    return new Intent("uiEvent").putExtra("message", "playbackToggle");
  }

  @Override
  public String getSubTitle() {
    // Empty when owners is null or has no entries. With several owners, only the one at index 0 is
    // named.
    return owners == null || owners.length == 0 ? "" : owners[0].artisticName;
  }

  @Override
  public int getDefaultDrawable() {
    return R.drawable.default_cover;
  }
}
