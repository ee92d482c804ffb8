/*
 * Upload holds one scanned photo on its way through cropping and upload: its file paths, crop
 * points, rotation, status, progress and metadata (date, title, location, category, tagged
 * people). A row round-trips through the Cursor constructor and getContentValues, which share the
 * same column names. New uploads come from createUploadFromData (camera bytes, also written to
 * disk on a background task) or createScanFromLibrary (an existing file the upload does not own).
 * Both call createUpload to derive timestamped paths, then loadScan, which has CropUtils write the
 * display and magnified files and decodes the display file into scaledImage. destroyScan drops the
 * bitmap and deletes only the files this upload owns, and equality and hashing depend on the
 * database id alone.
 */
package com.jalbetix.shoebox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalbetix.shoebox.ShoeboxApplication;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.communication.PersonClient;
import com.jalbetix.shoebox.communication.RestAdapterFactory;
import com.jalbetix.shoebox.communication.ShareClient;
import com.jalbetix.shoebox.scanning.CropUtils;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.ShoeboxException;
import com.jalbetix.shoebox.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Partial;
import org.joda.time.format.DateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Upload extends Model {
    /**
     * Passed to CropUtils.loadScanInMemory in loadScan together with the magnified file path.
     */
    private static final float ZOOM_LEVEL = 1.2f;
    private static final String TAG = Upload.class.getSimpleName();
    private Long id;
    private String attachmentId;
    private Integer progress;
    /**
     * Crop corners stored as one comma-joined string of floats; getPointArray reads back at most
     * eight values.
     */
    private String points;
    private String processedFilename;
    private String thumbnailFilename;
    private String originalFilepath;
    private String magnifiedFilepath;
    private String displayFilepath;
    private String errorCode;
    /**
     * Boxed so it can hold a cursor value, but isPreRotate unboxes it, so it must be set before
     * that call.
     */
    private Boolean preRotate;
    private Integer postRotateAngle;
    private Integer status;
    /**
     * Filled by loadScan from the display file and cleared by unloadScan and destroyScan, so it is
     * null whenever no scan is loaded.
     */
    private Bitmap scaledImage;
    /**
     * Set from outside this class; rotateTransformedAccordingToRotationAngle replaces it with a
     * rotated copy.
     */
    private Bitmap transformedImage;
    private Integer year;
    private Integer month;
    private Integer day;
    private Boolean privacy;
    private Float aspectRatio;
    private String description;
    private String title;
    private String treeId;
    private String shareUrl;
    /**
     * True only when createUpload generated the original path itself; destroyScan deletes the
     * original file only in that case.
     */
    private Boolean ownsOriginalFile;

    private String location;
    private String category;
    private List<Person> tags;


    public Upload() { }

    /**
     * loadScan gets the bytes directly, so it does not need the original file on disk. The write
     * to originalFilepath starts afterwards on a background task and may still be running when
     * this returns; callers can poll saveImageTask.getFinished and check getException.
     */
    public static Upload createUploadFromData(byte[] data, boolean prerotate) throws ShoeboxException {
        Log.d(TAG, "loading scan from data");
        Upload upload = createUpload(prerotate, null);
        upload.loadScan(data);
        upload.writeImageToDisk(data);

        return upload;
    }

    /**
     * loadScan(null) reads the image from the given path and throws ShoeboxException if that file
     * does not exist. The upload does not own this file, so destroyScan leaves it in place.
     */
    public static Upload createScanFromLibrary(String libraryFilename, boolean prerotate) throws ShoeboxException {
        Log.d(TAG, "loading scan from library " + libraryFilename);
        Upload upload = createUpload(prerotate, libraryFilename);
        upload.loadScan(null);
        return upload;
    }

    private static Upload createUpload(boolean preRotate,
            String filename) {
        Upload upload = new Upload();

        // this is a new upload
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // getFileStreamPath resolves the name inside the app's private files directory, giving
        // names such as IMG_<yyyyMMdd_HHmmss>.jpg, .magnified.jpg and .display.jpg.
        String prefix = ShoeboxApplication.getAppContext().getFileStreamPath("IMG_" + dateString).getAbsolutePath();
        if (filename == null) {
            String newFileName = prefix + ".jpg";
            upload.setOriginalFilepath(newFileName);
            upload.setOwnsOriginalFile(true);
        } else {
            upload.setOriginalFilepath(filename);
            upload.setOwnsOriginalFile(false);
        }
        // The magnified and display paths always come from the prefix, even for library images, so
        // these derived files belong to the upload and destroyScan always deletes them.
        upload.setMagnifiedFilepath(prefix + ".magnified.jpg");
        upload.setDisplayFilepath(prefix + ".display.jpg");

        upload.preRotate = preRotate;
        upload.status = UploadingContentProvider.UploadStatus.PREPARING;
        upload.postRotateAngle = 0;

        // When there is no default tree, treeId stays null.
        Tree tree = GlobalSettings.getDefaultTree(ShoeboxApplication.getAppContext());
        if (tree != null) {
            upload.setTreeId(tree.getTreeId());
        }
        return upload;
    }

    /**
     * Reads the same columns that getContentValues writes, with the caption column mapped to
     * description; privacy is not stored, so it stays null here.
     */
    public Upload(Context context, Cursor c) {
        this();
        setId(getColumnValue(c, "_id", Long.class));
        setAttachmentId(getColumnValue(c, "attachment_id", String.class));
        setPoints(getColumnValue(c, "points", String.class));
        setPreRotate(getColumnValue(c, "pre_rotate", Boolean.class));
        setPostRotateAngle(getColumnValue(c, "post_rotate_angle", Integer.class));
        setStatus(getColumnValue(c, "status", Integer.class));

        // Read with getInt rather than getColumnValue, so progress is always a non-null Integer
        // and getProgress can unbox it.
        setProgress(c.getInt(c.getColumnIndex("progress")));

        setProcessedFilename(getColumnValue(c, "processed_filename", String.class));
        setThumbnailFilename(getColumnValue(c, "thumbnail_filename", String.class));
        setOwnsOriginalFile(getColumnValue(c, "owns_original", Boolean.class));
        setErrorCode(getColumnValue(c, "error_code", String.class));
        setOriginalFilepath(getColumnValue(c, "original_filepath", String.class));
        setMagnifiedFilepath(getColumnValue(c, "magnified_filepath", String.class));
        setDisplayFilepath(getColumnValue(c, "display_filepath", String.class));
        setTreeId(getColumnValue(c, "treeid", String.class));
        setDescription(getColumnValue(c, "caption", String.class));
        setTitle(getColumnValue(c, "title", String.class));


        setCategory(getColumnValue(c, "category", String.class));

        setYear(getColumnValue(c, "year", Integer.class));
        setMonth(getColumnValue(c, "month", Integer.class));
        setDay(getColumnValue(c, "day", Integer.class));

        setLocation(getColumnValue(c, "location", String.class));

        setShareUrl(getColumnValue(c, "share_url", String.class));
        setAspectRatio(getColumnValue(c, "aspect_ratio", Float.class));

        // If the JSON is malformed, setTagsFromJson reports the error and leaves tags null on this
        // new object.
        setTagsFromJson(getColumnValue(c, "tags", String.class));



    }


    /**
     * The id is not included: the row is chosen by the URI, as in getShareUrl's update call. Null
     * fields are stored as SQL nulls, so category is written raw and not with getCategory's
     * default.
     */
    public ContentValues getContentValues() {
        ContentValues out = new ContentValues();

        out.put("attachment_id", attachmentId);
        out.put("points", points);
        out.put("pre_rotate", preRotate);
        out.put("post_rotate_angle", postRotateAngle);
        out.put("status", status);
        out.put("progress", progress);
        out.put("thumbnail_filename", thumbnailFilename);

        out.put("original_filepath", originalFilepath);
        out.put("owns_original", ownsOriginalFile);
        out.put("error_code", errorCode);
        out.put("original_filepath", originalFilepath);
        out.put("magnified_filepath", magnifiedFilepath);
        out.put("display_filepath", displayFilepath);
        out.put("processed_filename", processedFilename);
        out.put("treeid", treeId);
        out.put("caption", description);
        out.put("year", year);
        out.put("day", day);
        out.put("month", month);
        out.put("location", location);
        // Gson writes a null list as the JSON text null, which setTagsFromJson reads back as null,
        // so a missing tag list survives the round trip.
        out.put("tags", getTagsJson());
        out.put("share_url", shareUrl);
        out.put("aspect_ratio", aspectRatio);

        out.put("title", title);

        out.put("category", category);
        return out;
    }


    public Boolean getOwnsOriginalFile() {
        return ownsOriginalFile;
    }

    public void setOwnsOriginalFile(Boolean ownsOriginalFile) {
        this.ownsOriginalFile = ownsOriginalFile;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Inverse of getPointArray: the eight corner coordinates become one comma-separated string.
     */
    public void setPointsArray(float[] points) {
        this.points = Util.join(points, ",");
    }

    /**
     * Returns null when no points are set; otherwise it always allocates eight floats. Fewer
     * values leave zeros at the end, so "1,2,3,4" gives {1,2,3,4,0,0,0,0}, while more than eight
     * values would overflow the array.
     */
    public float[] getPointArray() {
        float[] points = null;
        if (getPoints() != null) {
            String[] pointsStrings = getPoints().split(",");
            points = new float[8];
            for (int i = 0; i < pointsStrings.length; i++) {
                points[i] = Float.valueOf(pointsStrings[i]).floatValue();
            }
        }
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    /**
     * Unboxes preRotate, so it throws if the field was never set or was read as null from the
     * cursor.
     */
    public boolean isPreRotate() {
        return preRotate;
    }

    public void setPreRotate(Boolean preRotate) {
        this.preRotate = preRotate;
    }

    /**
     * Unboxes the field; createUpload sets it to 0, so new uploads are safe to call.
     */
    public int getPostRotateAngle() {
        return postRotateAngle;
    }

    public void setPostRotateAngle(Integer postRotateAngle) {
        this.postRotateAngle = postRotateAngle;
    }


    /**
     * Unboxes status; createUpload sets it to PREPARING for new uploads.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Unboxes id, which createUpload leaves null, so this works only on uploads read from a cursor
     * or after setId.
     */
    public long getId() {
        return  id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getThumbnailFilename() {
        return thumbnailFilename;
    }

    public void setThumbnailFilename(String thumbnailFilename) {
        this.thumbnailFilename = thumbnailFilename;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getOriginalFilepath() {
        return originalFilepath;
    }

    public void setOriginalFilepath(String originalFilepath) {
        this.originalFilepath = originalFilepath;
    }

    public String getMagnifiedFilepath() {
        return magnifiedFilepath;
    }

    public void setMagnifiedFilepath(String magnifiedFilepath) {
        this.magnifiedFilepath = magnifiedFilepath;
    }

    public String getDisplayFilepath() {
        return displayFilepath;
    }

    public void setDisplayFilepath(String displayFilepath) {
        this.displayFilepath = displayFilepath;
    }

    public Boolean getPreRotate() {
        return preRotate;
    }

    public Bitmap getScaledImage() {
        return scaledImage;
    }

    public void setScaledImage(Bitmap scaledImage) {
        this.scaledImage = scaledImage;
    }

    public Bitmap getTransformedImage() {
        return transformedImage;
    }

    public void setTransformedImage(Bitmap transformedImage) {
        this.transformedImage = transformedImage;
    }


    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public boolean hasDate() {
        return getYear() != null;
    }

    /**
     * Fields are added only in order: month only when there is a year, day only when there is a
     * month. So year 1975 with no month and day 12 gives a year-only partial.
     */
    public Partial getDatePartial() {
        if (!hasDate()) return null;
        Partial p = new Partial()
                .with(DateTimeFieldType.year(), getYear());
        if (getMonth() != null) {
            p = p.with(DateTimeFieldType.monthOfYear(), getMonth());
            if (getDay() != null) {
                p = p.with(DateTimeFieldType.dayOfMonth(), getDay());
            }
        }
        return p;
    }


    public Boolean getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Boolean privacy) {
        this.privacy = privacy;
    }

    public Float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(Float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String caption) {
        this.description = caption;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Falls back to "Portrait" when no category is set; the stored field stays null.
     */
    public String getCategory() {
        return category != null ? category : "Portrait";
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }

    public String getProcessedFilename() {
        return processedFilename;
    }

    public String getProcessedFileUri() {
        return this.getProcessedFilename() != null ? Uri.fromFile(new File(this.getProcessedFilename())).toString() : null;
    }

    public String getThumbnailFileUri() {
        return this.getThumbnailFilename() != null ? Uri.fromFile(new File(this.getThumbnailFilename())).toString() : null;
    }

    public void setProcessedFilename(String processedFilename) {
        this.processedFilename = processedFilename;
    }

    public boolean hasProcessedOriginal() {
        return getProcessedFilename() != null;
    }

    public String getTagsJson() {
        return RestAdapterFactory.gson.toJson(tags);
    }

    /**
     * On malformed JSON the error is printed and reported, and tags keeps its earlier value.
     */
    public void setTagsFromJson(String json) {
        try {
            Type type = new TypeToken<List<Person>>(){}.getType();
            tags = RestAdapterFactory.gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            ExceptionReporter.reportException(e);
        }
    }

    /**
     * Creates the empty list on first use, so addTaggedPerson and removeTaggedPerson, which use
     * the field directly, work after this has been called or setTags was given a list.
     */
    public List<Person> getTags() {
        if (tags == null) {
            tags = new ArrayList<Person>();
        }
        return tags;
    }

    public void setTags(List<Person> tags) {
        this.tags = tags;
    }

    /**
     * The tag is added at once, then the person's default photo is looked up asynchronously.
     * Failures are ignored, and a success only ever clears hasDefaultPhoto; it never sets it to
     * true.
     */
    public void addTaggedPerson(final Person tag) {
        tags.add(tag);
        PersonClient.getPersonDefaultPhotoAsync(getTreeId(), tag.personId, new Callback<PersonClient.PersonDefaultPhotoRequest>() {
            @Override
            public void failure(RetrofitError e) {

            }

            @Override
            public void success(PersonClient.PersonDefaultPhotoRequest person, Response response) {
                if (person.defaultPhoto == null) {
                    tag.hasDefaultPhoto = false;
                }
            }
        });
    }

    public void removeTaggedPerson(Person tag) {
        tags.remove(tag);
    }

    /**
     * The share URL is fetched once with ShareClient and then cached in the field. Every call
     * still writes the whole row back through the content resolver on the calling thread, which
     * needs a non-null id.
     */
    public String getShareUrl() {
        if (shareUrl == null) {
            shareUrl = ShareClient.getShareURL(this);
        }
        ShoeboxApplication.getAppContext().getContentResolver().update(UploadingContentProvider.UPLOAD_URI(getId()), getContentValues(), null, null);
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * With data, the native loader works from the bytes; without data, it reads originalFilepath,
     * which must exist. Either way it writes the display and magnified files, and the display file
     * is then decoded into scaledImage.
     */
    public void loadScan(final byte[] data) throws ShoeboxException {
        if (data != null) {
            Log.d(TAG, "Loading scan from passed data");
        } else {
            Log.d(TAG, "Attempting to load scan from disk!");
            File file = new File(getOriginalFilepath());
            if (!file.exists()) {
                String errorMsg = "Error, the file " + getOriginalFilepath() + " chosen in the library doesn't exist";
                Log.e(TAG, errorMsg);
                throw new ShoeboxException("Unable to find image chosen in library");
            }
        }

        // The previous bitmap is released before the native load so its memory can be reclaimed
        // first.
        setScaledImage(null);
        System.gc();

        Display display = ((WindowManager) ShoeboxApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Uses the longer screen side, capped at 1024: a 1080x1920 screen gives 1024, and 480x800
        // gives 800.
        int displayDimension = Math.min(1024, Math.max(display.getWidth(), display.getHeight()));

        long nativeTimeStart = System.currentTimeMillis();
        // A length of 0 goes with null data, so the native side loads from the original file path
        // instead.
        CropUtils.Error result = CropUtils.loadScanInMemory(data, data != null ? data.length : 0, getOriginalFilepath(), ZOOM_LEVEL,
                getPreRotate(), Util.dpToPx(ShoeboxApplication.getAppContext(), 150), displayDimension,
                getDisplayFilepath(), getMagnifiedFilepath());
        // Any result other than NO_ERROR becomes a ShoeboxException carrying CropUtils' own
        // message, and scaledImage stays null.
        if (result != CropUtils.Error.NO_ERROR) {
            throw new ShoeboxException(result.getErrorMessage());
        }


        System.gc();
        System.gc();
        long nativeTimeFinished = System.currentTimeMillis();
        Log.i(TAG, "Time taken for loading the image for the magnifier: " + (nativeTimeFinished - nativeTimeStart) + "ms");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try {
            // ARGB_8888 is requested for the decoded display image; running out of memory becomes
            // a ShoeboxException with a message for the user.
            setScaledImage(BitmapFactory.decodeFile(getDisplayFilepath(), options));
        } catch (OutOfMemoryError e) {
            System.gc();
            System.gc();
            throw new ShoeboxException("Your device doesn't have enough memory free currently", e);
        }

        Log.d(TAG, "Display Image has dimensions [" + scaledImage.getWidth() + "," + scaledImage.getHeight() + "]");

    }

    /**
     * Only the bitmap is released; the files stay on disk, so loadScan can be called again later.
     */
    public void unloadScan() {
        setScaledImage(null);
        System.gc();
    }

    private void deleteFile(String file) {
        if (file != null) new File(file).delete();
    }

    /**
     * getOwnsOriginalFile unboxes, so ownsOriginalFile must be set, as createUpload and the Cursor
     * constructor do.
     */
    public void destroyScan() {
        setScaledImage(null);
        System.gc();
        if (getOwnsOriginalFile()) deleteFile(getOriginalFilepath());
        deleteFile(getMagnifiedFilepath());
        deleteFile(getDisplayFilepath());
    }

    /**
     * Only the id counts, matching equals, so two unsaved uploads with null ids hash alike and
     * compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Upload other = (Upload) obj;
        // Two null ids count as equal; otherwise the ids must match.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Rotates by the negative of postRotateAngle; for example, 90 gives a -90 degree rotation, and
     * the copy swaps width and height.
     */
    public void rotateTransformedAccordingToRotationAngle() {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(-postRotateAngle);
        transformedImage = Bitmap.createBitmap(transformedImage, 0, 0, transformedImage.getWidth(), transformedImage.getHeight(), rotationMatrix, false);
    }

    /**
     * Set only by writeImageToDisk, so it stays null for uploads created from the library or read
     * from a cursor.
     */
    public SaveImageTask saveImageTask = null;
    /**
     * Holds the bytes for the background task and is cleared once the write has been attempted, so
     * the array can be collected.
     */
    byte[] dataToWrite;

    /**
     * The context is passed along, but doInBackground uses only the first parameter, the file
     * name.
     */
    private void writeImageToDisk(byte[] data) {
        dataToWrite = data;
        saveImageTask = new SaveImageTask();

        saveImageTask.execute(getOriginalFilepath(), ShoeboxApplication.getAppContext());
    }

    public class SaveImageTask extends AsyncTask<Object, Void, Void> {
        private IOException exception = null;
        /**
         * Set on the background thread and read from others, hence atomic; it becomes true even
         * after an IOException, so callers must also check getException.
         */
        private AtomicBoolean finished = new AtomicBoolean(false);


        @Override
        protected Void doInBackground(Object... params) {
            String filename = (String)params[0];
            long time = System.currentTimeMillis();

            try {
                FileOutputStream fos = new FileOutputStream(filename);
                try {
                    fos.write(dataToWrite);
                } finally {
                    fos.close();
                }

            } catch (IOException e) {
                Log.e(TAG, "Error while writing the large image to disk: " + e.getMessage());
                exception = e;
            }

            Log.i(TAG, "Time taken for writing file to disk: " + (System.currentTimeMillis() - time) + "ms");

            // Cleared whether or not the write succeeded.
            dataToWrite = null;
            System.gc();

            finished.set(true);
            return null;
        }

        public IOException getException() {
            return exception;
        }

        public boolean getFinished() {
            return finished.get();
        }
    }

    /**
     * True only for a non-empty location; an empty string counts as absent.
     */
    public boolean hasLocation() {
        return getLocation() != null && getLocation().length() > 0;
    }

    public boolean hasDescription() {
        return getDescription() != null && getDescription().length() > 0;
    }

    public boolean hasTitle() {
        return getTitle() != null && getTitle().length() > 0;
    }

    public boolean hasDescriptionOrTitle() {
        return hasDescription() || hasTitle();
    }

    /**
     * The pattern follows which fields are set: year, month and day give "MMMM d, y"; year and
     * month give "MMMM y"; year alone gives "y". So 1975 with month 6 prints as June 1975 in
     * English. Meant for uploads where hasDate is true, since getDatePartial returns null without
     * a year.
     */
    public String getDateString() {
        Partial p = getDatePartial();
        String pattern;
        if (getMonth() != null) {
            if (getDay() != null) {
                pattern = "MMMM d, y";
            } else {
                pattern = "MMMM y";
            }
        } else {
            pattern = "y";
        }
        return DateTimeFormat.forPattern(pattern).print(p);
    }
}
