package ir.renvavik.app.fragment;

import ir.renvavik.app.ui.ReloadView;

/**
 * Album list used by the home tabs. newInstance passes empty filter and image settings, with zero
 * for page size and page index.
 */
public class AlbumListFragment3 extends AlbumListFragment implements ReloadView.ReloadCallback {

    int page = 1;

    int firstPage = 1;

    int pageSize2 = 150;

    StringBuilder urlBuilder2 = new StringBuilder();

    boolean loading = false;

    public static AlbumListFragment3 newInstance(String listPath) {
        return create(listPath, "", "", "", 0, 0);
    }

    public static AlbumListFragment3 create(
            String listPath,
            String filterParamName,
            String filterParamValue,
            String imageSizes,
            int pageSize,
            int pageIndex) {

        AlbumListFragment3 fragment = new AlbumListFragment3();
        // The helper receives this instance, and the fragment it returns is the one handed back.
        fragment = AlbumListFragment.newInstance(fragment, listPath, filterParamName, filterParamValue, imageSizes, pageSize, pageIndex);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
