/*
 * Checks ImageGalleryImp's viewer type and photo edit rights, the defaults of its gallery flags,
 * and which controls ImageGalleryActivity shows from them. The @Before sets up a wedding whose
 * spouses have guest ids 1 and 2 in MainApplication's shared state. viewer() then sets the current
 * guest and builds an ImageGalleryImp with callbacks that do nothing.
 */
package com.gartevex.appycouple.imagebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.model.GalleryType;
import com.gartevex.appycouple.model.ViewerType;
import com.gartevex.appycouple.service.RemoteImageCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The viewer's rights (ImageGalleryImp) and the gallery flags its controls rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryRulesTest {
    private static final ImageGalleryActivityInterface SCREEN = new ImageGalleryActivityInterface() {
        @Override public void updateDataset(JSONArray imageData) { }
        @Override public void updateControls() { }
    };

    @Before
    public void wedding() throws Exception {
        // Clears RemoteImageCache's singleton so it holds no state from an earlier test.
        ReflectionHelpers.setStaticField(RemoteImageCache.class, "_instance", null);
        MainApplication app = MainApplication.get();
        app.setWedding(new JSONObject().put("wid", 1));
        app.setSpouse(0, new JSONObject().put("gid", 1));
        app.setSpouse(1, new JSONObject().put("gid", 2));
    }

    private static ImageGalleryImp viewer(int gid, boolean approved) throws Exception {
        MainApplication.get().setGuest(new JSONObject().put("gid", gid).put("approved", approved));
        return new ImageGalleryImp(SCREEN);
    }

    private static JSONObject photo(int pid, int gid) throws Exception {
        return new JSONObject().put("pid", pid).put("gid", gid).put("filename", "http://localhost:1/" + pid + ".jpg");
    }

    /**
     * Empties the selection first so each check sees only the photos passed; with none passed, it
     * tests an empty selection.
     */
    private static boolean canEdit(ImageGalleryImp viewer, JSONObject... selection) {
        viewer.clearPhotoSelection(false);
        for (JSONObject p : selection) viewer.addPhotoToSelection(p);
        return viewer.canEditPhotoSelection();
    }

    @Test
    public void editRightsFollowTheViewer() throws Exception {
        // mine is owned by guest 3, and theirs by the spouse with gid 1.
        JSONObject mine = photo(1, 3), theirs = photo(2, 1);

        // gid 2 is a spouse and so an admin, who may edit other people's photos as well as a
        // guest's, but not an empty selection.
        ImageGalleryImp spouse = viewer(2, true);
        assertEquals(ViewerType.ViewerTypeAdmin, spouse.getViewerType());
        assertTrue(canEdit(spouse, theirs, mine));
        assertFalse(canEdit(spouse));

        ImageGalleryImp guest = viewer(3, true);
        assertEquals(ViewerType.ViewerTypeApprovedGuest, guest.getViewerType());
        // An approved guest may edit only a selection made wholly of their own photos; one photo
        // from someone else denies it.
        assertTrue(canEdit(guest, mine));
        assertFalse(canEdit(guest, theirs));
        assertFalse(canEdit(guest, mine, theirs));

        ImageGalleryImp unapproved = viewer(3, false);
        assertEquals(ViewerType.ViewerTypeUnapprovedGuest, unapproved.getViewerType());
        // An unapproved guest may not edit even their own photo.
        assertFalse(canEdit(unapproved, mine));

        MainApplication.get().setWedding(null);
        // Without a wedding no gid is a spouse, so gid 2 counts as an unapproved guest even though
        // it is approved.
        assertEquals(ViewerType.ViewerTypeUnapprovedGuest, viewer(2, true).getViewerType());
    }

    @Test
    public void galleryFlagsHaveDefaultsAndKeepTheType() throws Exception {
        ImageGalleryImp gallery = viewer(3, true);
        gallery.setGalleryData(new JSONObject().put("editable", true).put("share", true).put("social", true)
                .put("airplay", true).put("slideshow", false).put("galleryType", "photoStream"));
        assertTrue(gallery.isEditEnabled() && gallery.isShareEnabled() && gallery.isSocial() && gallery.isAirplayEnabled());
        assertFalse(gallery.isSlideshowEnabled());

        // With no keys, edit, share, social and airplay default to false and slideshow to true,
        // while the gallery type set before is kept.
        gallery.setGalleryData(new JSONObject());
        assertFalse(gallery.isEditEnabled() || gallery.isShareEnabled() || gallery.isSocial() || gallery.isAirplayEnabled());
        assertTrue(gallery.isSlideshowEnabled());
        assertEquals(GalleryType.GalleryTypePhotoStream, gallery.getGalleryType());
    }

    /** Photo stream shows share without the share flag; trash shows when editable, disabled without an editable loaded photo; playing hides both. */
    @Test
    public void viewerControlsFollowFlagsRightsAndSlideshow() throws Exception {
        // Guest 4 is unapproved; photo 1 is theirs, and photo 2 belongs to the spouse with gid 1.
        MainApplication.get().setGuest(new JSONObject().put("gid", 4).put("approved", false));
        JSONArray photos = new JSONArray().put(photo(1, 4)).put(photo(2, 1));
        // The activity gets its gallery as a JSON string extra, and photos inside it is itself a
        // nested JSON string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class).putExtra("galleryData",
                new JSONObject().put("photos", photos.toString()).put("editable", true).put("galleryType", "photoStream").toString());
        ImageGalleryActivity viewer = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        View share = viewer.findViewById(R.id.share_button), trash = viewer.findViewById(R.id.trash_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, trash.getVisibility());
        // By the rights checked above, this unapproved guest can edit neither photo.
        assertFalse(trash.isEnabled());
        assertEquals(View.GONE, viewer.findViewById(R.id.back_button).getVisibility());

        viewer.findViewById(R.id.play_button).performClick();
        assertEquals(View.GONE, share.getVisibility());
        assertEquals(View.GONE, trash.getVisibility());
        // A second click stops the slideshow, and the trash shows again.
        viewer.findViewById(R.id.play_button).performClick();
        assertEquals(View.VISIBLE, trash.getVisibility());
    }
}
