/*
 * Manages subtitles for the playing title as a single shared instance. setup stores the title's
 * identifiers and listeners and clears earlier state. searchSubtitles queries SubtitleLoader and
 * may auto-select a result. setSelectedSubtitle downloads that file on an IO thread and hands it
 * to loadCaptions, which parses it and swaps in the caption list on the main thread.
 * onPositionChanged then maps each playback position, shifted by offsetMillis, to caption text for
 * the CaptionListener.
 */
package xyz.dalmeno.gomovies.opensubtitle;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.CaptionParseSource;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import unnamed.StreamUtils;
import unnamed.Subtitle;
import unnamed.SubtitleDownloadSource;
import unnamed.SubtitleLanguage;
import unnamed.SubtitleResult;
import unnamed.SubtitleSearchCallback;
import unnamed.SubtitleSettings;

public class SubtitleManager {

    private static SubtitleManager instance;

    private Context appContext;

    /**
     * Creates the instance on the first call and keeps only that context's application context;
     * the context passed on any later call is ignored.
     */
    public static SubtitleManager getInstance(Context context) {
        if (instance == null) {
            instance = new SubtitleManager(context);
        }
        return instance;
    }

    private SubtitleManager(Context context) {
        appContext = context.getApplicationContext();
    }

    private final List<SubtitleResult> subtitles = new ArrayList<>();
    private List<Subtitle> captions = new ArrayList<>();
    /**
     * Size of the last parsed list; while it is 0, onPositionChanged sends nothing.
     */
    private int captionCount = 0;
    private int pendingRequests = 0;
    /**
     * Shift added to both ends of every caption: a caption spanning 1000 to 3000 ms with an offset
     * of 500 matches positions 1500 to 3500. Reset to 0 on each selection and on setup.
     */
    private long offsetMillis = 0;

    /**
     * Deletes children before their directory, because File.delete does not remove a non-empty
     * directory.
     */
    private void deleteRecursively(File file) throws IOException {
        File[] contents = file.listFiles();
        for (File f : contents) {
            if (f.isDirectory()) {
                deleteRecursively(f);
            } else {
                f.delete();
            }
        }
        file.delete();
    }

    public void clearCache() {

        try {
            // Only the subtitle folder under the app cache directory is removed; any exception is
            // printed, not thrown to the caller.
            final File file = new File(appContext.getCacheDir(), "subtitle");
            if (file.exists()) {
                deleteRecursively(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface CaptionListener {
        void onCaption(String text);
    }

    private CaptionListener captionListener;

    /**
     * Returns the first caption in list order whose shifted range contains time, with both ends
     * inclusive, so at a boundary shared by two captions the earlier one wins; null when none
     * covers it.
     */
    private Subtitle findCaptionAt(long time) {
        for (Subtitle caption : captions) {
            if (time >= caption.startTime + offsetMillis && time <= caption.endTime + offsetMillis) {
                return caption;
            }
        }
        return null;
    }

    /**
     * Reads the bundled country-language table on an IO thread, then on the main thread sets each
     * matching entry as the subtitle language in turn, so the last match in file order is the one
     * that remains.
     */
    public void loadLanguagesForCountry(final String requiredCountryCode) {

        Observable
                .create(new ObservableOnSubscribe<SubtitleLanguage>() {
                    @Override
                    public void subscribe(ObservableEmitter<SubtitleLanguage> emitter) throws Exception {

                        try {
                            JSONArray languages = new JSONArray(StreamUtils.readString(appContext.getAssets().open("countries.languages.json")));
                            for (int i = 0; i < languages.length(); i++) {
                                JSONObject obj = languages.getJSONObject(i);
                                String countryCode = obj.getString("CountryCode");
                                // Substring match, not equality: the entry matches when
                                // requiredCountryCode appears anywhere in its CountryCode string.
                                if (countryCode.contains(requiredCountryCode)) {
                                    String languageCode = obj.getString("LanguageCode");
                                    String languageName = obj.getString("LanguageName");
                                    String subSceneId = obj.getString("SubSceneId");
                                    String iso639 = obj.getString("ISO639");
                                    emitter.onNext(new SubtitleLanguage(languageCode, languageName, subSceneId, iso639));
                                }
                            }

                            emitter.onComplete();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SubtitleLanguage>() {
                    @Override
                    public void accept(SubtitleLanguage language) throws Exception {
                        SubtitleSettings.INSTANCE.setLanguage(language);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

    }

    /**
     * Parses the downloaded file on an IO thread, then installs the resulting list and its size
     * together on the main thread.
     */
    private void loadCaptions(File caption) {
        loading = Observable
                .create(new CaptionParseSource(caption))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Subtitle>>() {
                    @Override
                    public void accept(List<Subtitle> captionList) throws Exception {
                        SubtitleManager.this.captions = captionList;
                        captionCount = captionList.size();
                        Log.wtf("Subtitle", "Captions: " + captionCount);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Sends an empty string when no caption covers the position, so any shown text is replaced.
     * Sends nothing until captions are parsed and subtitles are enabled. captionListener comes
     * from setup, so setup must run first.
     */
    public void onPositionChanged(long currentPositionMs) {
        if (captionCount > 0 && SubtitleSettings.INSTANCE.isEnabled()) {
            Subtitle caption = findCaptionAt(currentPositionMs);
            if (caption == null) {
                captionListener.onCaption("");
            } else {
                captionListener.onCaption(caption.text);
            }
        }
    }

    public interface LoadStateListener {
        void onLoadStateChanged(boolean loading);
    }

    /**
     * Told true when a download starts and false when the selection is cleared; replaced on each
     * setup.
     */
    LoadStateListener loadListener;

    private SubtitleResult selectedSubtitle;

    /**
     * The selected subtitle's download, then its parse; disposed when another is selected or setup
     * runs, so its captions never replace the current ones.
     */
    private Disposable loading;

    public SubtitleResult getSelectedSubtitle() {
        return selectedSubtitle;
    }

    /**
     * Resets the offset and cancels any download or parse in progress. A non-null subtitle then
     * enables subtitles and starts its download, while null disables them. The previous captions
     * stay in use until the new parse replaces them.
     */
    public void setSelectedSubtitle(SubtitleResult subtitle) {

        selectedSubtitle = subtitle;
        offsetMillis = 0;
        if (loading != null) {
            loading.dispose();
        }

        if (selectedSubtitle != null) {

            SubtitleSettings.INSTANCE.setEnabled(true);

            loading = Observable
                    .create(new SubtitleDownloadSource(appContext.getApplicationContext(), selectedSubtitle.getUrl()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File caption) throws Exception {
                            loadCaptions(caption);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });

            if (loadListener != null) {
                loadListener.onLoadStateChanged(true);
            }

        } else {
            SubtitleSettings.INSTANCE.setEnabled(false);
            if (loadListener != null) {
                loadListener.onLoadStateChanged(false);
            }
        }

    }

    private String season;
    private String imdbId;
    private String episode;

    /**
     * Must run before searchSubtitles and onPositionChanged, which use the identifiers and
     * listener stored here. The selection is cleared directly, not through setSelectedSubtitle, so
     * the enabled setting and the load listener are left untouched. searchOnSetup is auto-unboxed,
     * so it must not be null.
     */
    public void setup(String imdbId, String season, String episode, Boolean searchOnSetup, final CaptionListener listener, LoadStateListener loadListener) {

        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.captionListener = listener;
        this.loadListener = loadListener;

        selectedSubtitle = null;
        offsetMillis = 0;
        if (loading != null) {
            loading.dispose();
        }

        this.subtitles.clear();
        this.captions.clear();

        if (searchOnSetup) {
            searchSubtitles();
        }
    }

    /**
     * Searches in the language currently held by SubtitleSettings. The first result is chosen only
     * when nothing is selected, so an existing choice is kept, and an empty result changes
     * nothing.
     */
    public void searchSubtitles() {
        SubtitleLoader.Companion.search(imdbId, season, episode, SubtitleSettings.INSTANCE.getLanguage(), new SubtitleSearchCallback() {

            @Override
            public void onResult(@NonNull List<SubtitleResult> results) {

                if (results.size() > 0) {

                    SubtitleResult selectedSubtitle = getSelectedSubtitle();

                    if (selectedSubtitle == null) {
                        setSelectedSubtitle(results.get(0));
                    }
                }
            }
        });
    }

}
