/*
 * Holds the data types that the app fills from server answers, together with the endpoint URLs it
 * calls. Each class declared directly inside implements the empty ApiStructure marker, so any
 * answer can be passed around as one type. The List* classes extend ArrayList, which gives a JSON
 * array a concrete type to be read into, and all of them except ListTag return themselves from
 * getAsList. Most item types are also Parcelable, and many are Serializable, so they can be placed
 * in Android Bundles and Intents. Each of these keeps one strict rule: its Parcel constructor
 * reads fields in exactly the order that writeToParcel writes them.
 */
package jp.tornelia.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;

/**
 * Serves only as a namespace. It has no instance state, and everything inside it is either a
 * static nested type or a static URL string.
 */
public class ApiDataStructure {

    /** データ保持用の基底インターフェイス */
    public interface ApiStructure {
    }

    /** レンダリングデータ保持用 */
    public static class ApiBitmap implements ApiStructure{
        /**
         * Holds an in-memory Bitmap that may be null. This class never assigns it, and ApiBitmap
         * implements only the marker interface, neither Parcelable nor Serializable.
         */
        public Bitmap bitmap;
    }

    /** 小説表紙・プロフィール画像保持用 */
    public static class ImageData implements ApiStructure, Parcelable, Serializable {
        /**
         * Fixed stream version for Java serialization. If it changes, ImageData streams written
         * under the old value fail to deserialize with InvalidClassException.
         */
        private static final long serialVersionUID = -4351598021074421472L;
        static final String TAG = "ImageData";
        /**
         * Either image entry may be null, and a parcel round trip keeps that null, because
         * writeParcelable stores a null marker and readParcelable returns null for it.
         */
        public Full full;
        public Thumb thumb;

        /**
         * Returns 0 because no field holds a file descriptor. The same reasoning applies to every
         * describeContents in this file.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes full before thumb; the Parcel constructor must read them in this same order
            // or the two entries swap.
            dest.writeParcelable(full, flags);
            dest.writeParcelable(thumb, flags);
        }

        /**
         * Returns null. Single items always return null here, and only the List* wrappers return a
         * list from getAsList.
         */
        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        /**
         * Android looks up this public static CREATOR by name to rebuild an ImageData from a
         * Parcel. newArray only allocates an array of nulls and fills nothing.
         */
        public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
            @Override
            public ImageData createFromParcel(Parcel in) {
                return new ImageData(in);
            }

            @Override
            public ImageData[] newArray(int size) {
                return new ImageData[size];
            }
        };

        /**
         * Each readParcelable gets the nested class's loader so it can resolve the stored class
         * name to that class's CREATOR before calling it.
         */
        private ImageData(Parcel in) {
            full = in.readParcelable(Full.class.getClassLoader());
            thumb = in.readParcelable(Thumb.class.getClassLoader());
        }

        /**
         * Full and Thumb have identical fields and an identical parcel layout but are separate
         * types. ImageData holds one of each.
         */
        public static class Full implements Parcelable, Serializable {
            private static final long serialVersionUID = -5396797618653708320L;
            static final String TAG = "Full";
            public String url;
            public int width;
            public int height;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The layout is the url string followed by width and height as ints; the Parcel
                // constructor reads the three values back in this order.
                dest.writeString(url);
                dest.writeInt(width);
                dest.writeInt(height);
            }

            public static final Parcelable.Creator<Full> CREATOR = new Parcelable.Creator<Full>() {
                public Full createFromParcel(Parcel in) {
                    return new Full(in);
                }

                public Full[] newArray(int size) {
                    return new Full[size];
                }
            };

            /**
             * Being the only declared constructor, it leaves Full with no public way to be created
             * except through CREATOR.
             */
            private Full(Parcel in) {
                url = in.readString();
                width = in.readInt();
                height = in.readInt();
            }
        }

        public static class Thumb implements Parcelable, Serializable {
            private static final long serialVersionUID = -1362536404582079156L;
            static final String TAG = "Thumb";
            public String url;
            public int width;
            public int height;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Same three-value layout as Full: the url string, then width, then height.
                dest.writeString(url);
                dest.writeInt(width);
                dest.writeInt(height);
            }

            public static final Parcelable.Creator<Thumb> CREATOR = new Parcelable.Creator<Thumb>() {
                public Thumb createFromParcel(Parcel in) {
                    return new Thumb(in);
                }

                public Thumb[] newArray(int size) {
                    return new Thumb[size];
                }
            };

            private Thumb(Parcel in) {
                url = in.readString();
                width = in.readInt();
                height = in.readInt();
            }
        }
    }

    /**
     * Concrete list type for an array of tags. Unlike the other List* wrappers, it declares no
     * getAsList.
     */
    public static class ListTag extends ArrayList<Tag> implements ApiStructure {
        private static final long serialVersionUID = 1709849350507065816L;
    }

    /** Tag単体保持用 */
    public static class Tag implements ApiStructure, Parcelable, Serializable {
        private static final long serialVersionUID = -8917154828688101556L;
        static final String TAG = "Tag";
        public int id;
        public int tag_id;
        public int is_locked;
        public String count;
        public String name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Three ints come first, then two strings. count is a String rather than an int, so it
            // is written with writeString, and the reader must use readString at that same
            // position.
            dest.writeInt(id);
            dest.writeInt(tag_id);
            dest.writeInt(is_locked);
            dest.writeString(count);
            dest.writeString(name);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
            public Tag createFromParcel(Parcel in) {
                return new Tag(in);
            }

            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };

        /**
         * Reads id, tag_id and is_locked as ints, then count and name as strings, mirroring
         * writeToParcel field for field.
         */
        private Tag(Parcel in) {
            id = in.readInt();
            tag_id = in.readInt();
            is_locked = in.readInt();;
            count = in.readString();
            name = in.readString();
        }
    }

    /**
     * Short series reference with only an id and a title. Novel.series holds one of these rather
     * than a full NovelSeries.
     */
    public static class SimpleSeries implements ApiStructure, Parcelable, Serializable {
        private static final long serialVersionUID = 729660915360208024L;
        static final String TAG = "SimpleSeries";
        public int id;
        public String title;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The layout is the id int, then the title string. The Parcel constructor reads them
            // back in that order.
            dest.writeInt(id);
            dest.writeString(title);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<SimpleSeries> CREATOR = new Parcelable.Creator<SimpleSeries>() {
            public SimpleSeries createFromParcel(Parcel in) {
                return new SimpleSeries(in);
            }

            public SimpleSeries[] newArray(int size) {
                return new SimpleSeries[size];
            }
        };

        private SimpleSeries(Parcel in) {
            id = in.readInt();
            title = in.readString();
        }
    }

    /**
     * getAsList returns this same list rather than a copy, so any change made through either
     * reference is seen through both.
     */
    public static class ListNovelSeries extends ArrayList<NovelSeries> implements ApiStructure {
        private static final long serialVersionUID = -4234246795673164693L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * Unlike SimpleSeries, this type is Parcelable but not Serializable. It also carries
     * author_id, summary and cover images.
     */
    public static class NovelSeries implements ApiStructure, Parcelable {
        static final String TAG = "NovelSeries";
        public int id;
        public int author_id;
        public String title;
        public String summary;
        public ImageData novel_images;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only id and title go into the parcel. After CREATOR rebuilds a NovelSeries,
            // author_id is 0 and summary and novel_images are null.
            dest.writeInt(id);
            dest.writeString(title);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<NovelSeries> CREATOR = new Parcelable.Creator<NovelSeries>() {
            public NovelSeries createFromParcel(Parcel in) {
                return new NovelSeries(in);
            }

            public NovelSeries[] newArray(int size) {
                return new NovelSeries[size];
            }
        };

        /**
         * Reads exactly the two values that writeToParcel writes, in the same order.
         */
        private NovelSeries(Parcel in) {
            id = in.readInt();
            title = in.readString();
        }
    }

    /**
     * Wraps an array of manga sections. getAsList hands back the list itself.
     */
    public static class ListMangaSection extends ArrayList<MangaSection> implements ApiStructure {
        private static final long serialVersionUID = 8764934591672784808L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    public static class MangaSection implements ApiStructure, Parcelable {
        static final String TAG = "MangaSection";
        public int id;
        public String url;
        public String title;
        public int locked;
        public int seq;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The layout is id, url, title, locked, seq: one int, two strings, then two ints. The
            // constructor below follows it exactly.
            dest.writeInt(id);
            dest.writeString(url);
            dest.writeString(title);
            dest.writeInt(locked);
            dest.writeInt(seq);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<MangaSection> CREATOR = new Parcelable.Creator<MangaSection>() {
            public MangaSection createFromParcel(Parcel in) {
                return new MangaSection(in);
            }

            public MangaSection[] newArray(int size) {
                return new MangaSection[size];
            }
        };

        private MangaSection(Parcel in) {
            id = in.readInt();
            url = in.readString();
            title = in.readString();
            locked = in.readInt();
            seq = in.readInt();
        }
    }

    /**
     * Base novel record. PublicNovel extends it and appends its own fields after these in the
     * parcel.
     */
    public static class Novel implements ApiStructure, Parcelable, Serializable {
        private static final long serialVersionUID = 3385408288392182058L;
        static final String TAG = "Novel";
        public int id;
        public int author_id;
        public int is_completed;
        public int is_public;
        public String status_label;
        public int is_all_tags_locked;
        public String content_type;
        public String title;
        public String summary;
        public String status;
        public String release_time;
        public String update_time;
        public ImageData novel_images;
        public SimpleSeries series;
        /**
         * Holds the novel's tags. A parcel round trip rebuilds it through Tag.CREATOR, so each
         * element is a new Tag instance.
         */
        public ArrayList<Tag> tags;

        /**
         * Neither written to nor read from a Parcel, so a Novel rebuilt from one has apiBitmap
         * null.
         */
        public ApiBitmap apiBitmap;

        /**
         * Starts tags as an empty list, so a Novel built with this constructor can take tags
         * without a null check. The Parcel constructor replaces the list with whatever was
         * parceled.
         */
        public Novel() {
            tags = new ArrayList<>();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is ints and strings for the scalar fields, then the two nested
            // Parcelables, then the tag list. PublicNovel writes its own fields after all of
            // these, so adding a field here shifts every PublicNovel field that follows.
            dest.writeInt(id);
            dest.writeInt(author_id);
            dest.writeInt(is_completed);
            dest.writeInt(is_public);
            dest.writeString(status_label);
            dest.writeInt(is_all_tags_locked);
            dest.writeString(content_type);
            dest.writeString(title);
            dest.writeString(summary);
            dest.writeString(status);
            dest.writeString(release_time);
            dest.writeString(update_time);
            // novel_images and series may be null. writeParcelable records the null and
            // readParcelable returns it unchanged.
            dest.writeParcelable(novel_images, flags);
            dest.writeParcelable(series, flags);
            // writeTypedList writes the element count and then each Tag through its own
            // writeToParcel. A null list is written as -1, which createTypedArrayList reads back
            // as null rather than as an empty list.
            dest.writeTypedList(tags);
        }

        /**
         * Returns null, and PublicNovel inherits this same behaviour.
         */
        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<Novel> CREATOR = new Parcelable.Creator<Novel>() {
            public Novel createFromParcel(Parcel in) {
                return new Novel(in);
            }

            public Novel[] newArray(int size) {
                return new Novel[size];
            }
        };

        /**
         * Protected so that PublicNovel can call it first and then continue reading its own fields
         * from the same Parcel position.
         */
        protected Novel(Parcel in) {
            id = in.readInt();
            author_id = in.readInt();
            is_completed = in.readInt();
            is_public = in.readInt();
            status_label = in.readString();
            is_all_tags_locked = in.readInt();
            content_type = in.readString();
            title = in.readString();
            summary = in.readString();
            status = in.readString();
            release_time = in.readString();
            update_time = in.readString();
            novel_images = in.readParcelable(ImageData.class.getClassLoader());
            series = in.readParcelable(SimpleSeries.class.getClassLoader());
            // Reads the count and then that many Tags using Tag.CREATOR. For example, a parcel
            // holding 2 produces a two-element ArrayList.
            tags = in.createTypedArrayList(Tag.CREATOR);
        }
    }

    /**
     * Wraps an array of public novels. getAsList returns the list itself.
     */
    public static class ListPublicNovel extends ArrayList<PublicNovel> implements ApiStructure {
        private static final long serialVersionUID = -1749235971742638314L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * Novel with extra listing figures, an author name, section positions and access counters. Its
     * parcel is Novel's full layout followed by these fields.
     */
    public static class PublicNovel extends Novel implements Parcelable, Serializable {
        private static final long serialVersionUID = -3537357697649381588L;
        static final String TAG = "PublicNovel";
        public int count_section;
        public int count_like;
        public int count_favorite;
        public int rank_pt;
        public String author;
        public String section_title;
        public int section_seq;
        public int latest_section_seq;
        public int enable_tweet;
        public Access access;
        public int require_password;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must run first: the Parcel constructor calls super(in) before reading, so the Novel
            // fields have to come first in the stream.
            super.writeToParcel(dest, flags);
            dest.writeInt(count_section);
            dest.writeInt(count_like);
            dest.writeInt(count_favorite);
            dest.writeInt(rank_pt);
            dest.writeString(author);
            dest.writeString(section_title);
            dest.writeInt(section_seq);
            dest.writeInt(latest_section_seq);
            dest.writeInt(enable_tweet);
            // access may be null; it is restored as null through readParcelable.
            dest.writeParcelable(access, flags);
            dest.writeInt(require_password);
        }

        public static final Parcelable.Creator<PublicNovel> CREATOR = new Parcelable.Creator<PublicNovel>() {
            public PublicNovel createFromParcel(Parcel in) {
                return new PublicNovel(in);
            }

            public PublicNovel[] newArray(int size) {
                return new PublicNovel[size];
            }
        };

        /**
         * super(in) consumes every Novel field, leaving the Parcel positioned at count_section for
         * the reads below.
         */
        protected PublicNovel(Parcel in) {
            super(in);
            count_section = in.readInt();
            count_like = in.readInt();
            count_favorite = in.readInt();
            rank_pt = in.readInt();
            author = in.readString();
            section_title = in.readString();
            section_seq = in.readInt();
            latest_section_seq = in.readInt();
            enable_tweet = in.readInt();
            // Uses Access's class loader so readParcelable can resolve Access.CREATOR.
            access = in.readParcelable(Access.class.getClassLoader());
            require_password = in.readInt();
        }

        /**
         * Holds four access counters as ints. They are parceled in the order yesterday, last_week,
         * last_month, total, and read back in that order.
         */
        public static class Access implements Parcelable, Serializable {

            private static final long serialVersionUID = 24299489164529102L;
            static final String TAG = "Access";
            public int yesterday;
            public int last_week;
            public int last_month;
            public int total;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(yesterday);
                dest.writeInt(last_week);
                dest.writeInt(last_month);
                dest.writeInt(total);
            }

            public static final Parcelable.Creator<Access> CREATOR = new Parcelable.Creator<Access>() {
                public Access createFromParcel(Parcel in) {
                    return new Access(in);
                }

                public Access[] newArray(int size) {
                    return new Access[size];
                }
            };

            private Access(Parcel in) {
                yesterday = in.readInt();
                last_week = in.readInt();
                last_month = in.readInt();
                total = in.readInt();
            }
        }
    }

    /**
     * Wraps an array of sections. getAsList returns the list itself.
     */
    public static class ListNovelSection extends ArrayList<NovelSection> implements ApiStructure {
        private static final long serialVersionUID = 530364006127120146L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * A section with both ids, its title, its full body text and its seq. It is Parcelable but not
     * Serializable.
     */
    public static class NovelSection implements ApiStructure, Parcelable {
        static final String TAG = "NovelSection";
        public int id;
        public int novel_id;
        public int user_id;
        public String title;
        public String body;
        public int seq;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The layout is three ints, then title and body as strings, then seq. The reader
            // follows this order.
            dest.writeInt(id);
            dest.writeInt(novel_id);
            dest.writeInt(user_id);
            dest.writeString(title);
            dest.writeString(body);
            dest.writeInt(seq);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<NovelSection> CREATOR = new Parcelable.Creator<NovelSection>() {
            public NovelSection createFromParcel(Parcel in) {
                return new NovelSection(in);
            }

            public NovelSection[] newArray(int size) {
                return new NovelSection[size];
            }
        };

        private NovelSection(Parcel in) {
            id = in.readInt();
            novel_id = in.readInt();
            user_id = in.readInt();
            title = in.readString();
            body = in.readString();
            seq = in.readInt();
        }
    }

    /**
     * Wraps an array of index entries. getAsList returns the list itself.
     */
    public static class ListNovelIndex extends ArrayList<NovelIndex> implements ApiStructure {
        private static final long serialVersionUID = 6669400380235641543L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * Index entry with only id, title and seq, and no body, unlike NovelSection.
     */
    public static class NovelIndex implements ApiStructure, Parcelable {
        static final String TAG = "NovelIndex";
        public int id;
        public String title;
        public int seq;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The layout is id, title, seq, and the constructor reads them back in the same order.
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeInt(seq);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<NovelIndex> CREATOR = new Parcelable.Creator<NovelIndex>() {
            public NovelIndex createFromParcel(Parcel in) {
                return new NovelIndex(in);
            }

            public NovelIndex[] newArray(int size) {
                return new NovelIndex[size];
            }
        };

        private NovelIndex(Parcel in) {
            id = in.readInt();
            title = in.readString();
            seq = in.readInt();
        }
    }

    /**
     * Holds only the body text. Besides the Parcel constructor, it has a public no-argument
     * constructor.
     */
    public static class SectionBody implements ApiStructure, Parcelable {
        static final String TAG = "SectionBody";
        public String body;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // body may be null here, and readString then returns null for it.
            dest.writeString(body);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<SectionBody> CREATOR = new Parcelable.Creator<SectionBody>() {
            public SectionBody createFromParcel(Parcel in) {
                return new SectionBody(in);
            }

            public SectionBody[] newArray(int size) {
                return new SectionBody[size];
            }
        };

        private SectionBody(Parcel in) {
            body = in.readString();
        }

        /**
         * Starts body as a single space rather than null, so a freshly built SectionBody always
         * has a non-null, non-empty body.
         */
        public SectionBody() {
            body = " ";
        }
    }

    /**
     * Wraps an array of bodies. getAsList returns the list itself.
     */
    public static class ListSectionBody extends ArrayList<SectionBody> implements ApiStructure {
        private static final long serialVersionUID = 8344786257480383935L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * is_deletable is a boolean (false when the answer lacks it), while is_editable is an int flag.
     */
    public static class NovelComment implements ApiStructure, Parcelable {
        static final String TAG = "NovelComment";
        public int id;
        public int novel_id;
        public int writer_id;
        public String writer_name;
        public String body;
        public int mention_id;
        public String mention_writer_name;
        public String create_time;
        public int is_editable;
        public boolean is_deletable;
        public ImageData writer_images;
        public int seq;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Follows the field order, with is_deletable, the one boolean, written as a single
            // byte between is_editable and writer_images.
            dest.writeInt(id);
            dest.writeInt(novel_id);
            dest.writeInt(writer_id);
            dest.writeString(writer_name);
            dest.writeString(body);
            dest.writeInt(mention_id);
            dest.writeString(mention_writer_name);
            dest.writeString(create_time);
            dest.writeInt(is_editable);
            // Writes 1 for true and 0 for false. The reader treats any nonzero byte as true, so a
            // stored 1 becomes true.
            dest.writeByte((byte) (is_deletable ? 1 : 0));
            // writer_images may be null, and that null is kept across the parcel.
            dest.writeParcelable(writer_images, flags);
            dest.writeInt(seq);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<NovelComment> CREATOR = new Parcelable.Creator<NovelComment>() {
            public NovelComment createFromParcel(Parcel in) {
                return new NovelComment(in);
            }

            public NovelComment[] newArray(int size) {
                return new NovelComment[size];
            }
        };

        private NovelComment(Parcel in) {
            id = in.readInt();
            novel_id = in.readInt();
            writer_id = in.readInt();
            writer_name = in.readString();
            body = in.readString();
            mention_id = in.readInt();
            mention_writer_name = in.readString();
            create_time = in.readString();
            is_editable = in.readInt();
            is_deletable = (in.readByte() != 0);
            writer_images = in.readParcelable(NovelComment.class.getClassLoader());
            seq = in.readInt();
        }
    }

    /**
     * Wraps an array of novel comments. getAsList returns the list itself.
     */
    public static class ListNovelComment extends ArrayList<NovelComment> implements ApiStructure {

        private static final long serialVersionUID = -8511858261722277882L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * Same shape as NovelComment, except that owner_id replaces novel_id and is_deletable is an
     * int that is parceled with writeInt instead of a byte.
     */
    public static class ProfileComment implements ApiStructure, Parcelable {
        static final String TAG = "NovelComment";
        public int id;
        public int owner_id;
        public int writer_id;
        public String writer_name;
        public String body;
        public int mention_id;
        public String mention_writer_name;
        public String create_time;
        public int is_editable;
        public int is_deletable;
        public ImageData writer_images;
        public int seq;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order matches NovelComment's, with is_deletable written as a full int. The two
            // layouts are therefore not interchangeable.
            dest.writeInt(id);
            dest.writeInt(owner_id);
            dest.writeInt(writer_id);
            dest.writeString(writer_name);
            dest.writeString(body);
            dest.writeInt(mention_id);
            dest.writeString(mention_writer_name);
            dest.writeString(create_time);
            dest.writeInt(is_editable);
            dest.writeInt(is_deletable);
            dest.writeParcelable(writer_images, flags);
            dest.writeInt(seq);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<ProfileComment> CREATOR = new Parcelable.Creator<ProfileComment>() {
            public ProfileComment createFromParcel(Parcel in) {
                return new ProfileComment(in);
            }

            public ProfileComment[] newArray(int size) {
                return new ProfileComment[size];
            }
        };

        private ProfileComment(Parcel in) {
            id = in.readInt();
            owner_id = in.readInt();
            writer_id = in.readInt();
            writer_name = in.readString();
            body = in.readString();
            mention_id = in.readInt();
            mention_writer_name = in.readString();
            create_time = in.readString();
            is_editable = in.readInt();
            is_deletable = in.readInt();
            writer_images = in.readParcelable(NovelComment.class.getClassLoader());
            seq = in.readInt();
        }
    }

    /**
     * Wraps an array of profile comments. getAsList returns the list itself.
     */
    public static class ListProfileComment extends ArrayList<ProfileComment> implements ApiStructure {
        private static final long serialVersionUID = -5883126726851865383L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * Wraps an array of notices. getAsList returns the list itself.
     */
    public static class ListNotice extends ArrayList<Notice> implements ApiStructure {
        private static final long serialVersionUID = 872745190799000402L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    public static class Notice implements ApiStructure, Parcelable {
        /**
         * Fields of an interface are implicitly public static final, so these are string constants
         * shared by every Notice.
         */
        public static interface Type{
            String NoticeTypeUnknown = "unknown";
            String NoticeTypeNovelComment = "novelComment";
            String NoticeTypeNovelUpdate = "novelUpdate";
            String NoticeTypeNovelRelease = "novelRelease";
            String NoticeTypeUserComment = "userComment";
        }
        public int id;
        public String message;
        public String create_time;
        public int is_unread;
        public String content_type;
        public String type;
        public int type_param_1;
        public int type_param_2;
        public String type_param_3;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is id, message, create_time, is_unread, content_type, type, then
            // type_param_1 and type_param_2 as ints and type_param_3 as a string. The constructor
            // mirrors it.
            dest.writeInt(id);
            dest.writeString(message);
            dest.writeString(create_time);
            dest.writeInt(is_unread);
            dest.writeString(content_type);
            dest.writeString(type);
            dest.writeInt(type_param_1);
            dest.writeInt(type_param_2);
            dest.writeString(type_param_3);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
            public Notice createFromParcel(Parcel in) {
                return new Notice(in);
            }

            public Notice[] newArray(int size) {
                return new Notice[size];
            }
        };

        private Notice(Parcel in) {
            id = in.readInt();
            message  = in.readString();
            create_time = in.readString();
            is_unread = in.readInt();
            content_type = in.readString();
            type = in.readString();
            type_param_1 = in.readInt();
            type_param_2 = in.readInt();
            type_param_3 = in.readString();
        }
    }


    /**
     * Holds a single unread count and implements only the marker interface.
     */
    public static class Unreadnoticecount implements ApiStructure {
        // {"unread":2}
        public int unread;

    }

    /**
     * Holds a single read count and has no parcel form.
     */
    public static class Readnoticecount implements ApiStructure {
        // {"readNum":1}
        public int readNum;

    }


    /**
     * Implements only the marker interface, so it cannot be placed in a Bundle as a Parcelable.
     */
    public static class TwitterInfo implements ApiStructure{
        public int id;
        public int user_id;
        public String twitter_id;
        public String twitter_screen_name;
        public String create_time;
        public String update_time;
    }

    /**
     * Holds one int count and nothing else.
     */
    public static class ChildCount implements ApiStructure{
        public int count;
    }

    public static class Person implements ApiStructure, Parcelable {
        static final String TAG = "Person";
        /**
         * Gson's SerializedName fills id from the key user_id. In the parcel, id is simply the
         * first int.
         */
        @SerializedName("user_id")
        public int id;
        public int public_birthday;
        public int public_sex;
        public int public_favorites;
        public String name;
        public String introduction;
        public String birthday;
        public String sex;
        public String signup_time;
        public String status;
        public ImageData profile_image;
        public String fav_add_time;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Four ints come first, then six strings, then profile_image, then fav_add_time. The
            // Parcel constructor reads them in exactly this order.
            dest.writeInt(id);
            dest.writeInt(public_birthday);
            dest.writeInt(public_sex);
            dest.writeInt(public_favorites);
            dest.writeString(name);
            dest.writeString(introduction);
            dest.writeString(birthday);
            dest.writeString(sex);
            dest.writeString(signup_time);
            dest.writeString(status);
            // profile_image travels as a nested ImageData, which in turn writes its full and thumb
            // entries.
            dest.writeParcelable(profile_image, flags);
            dest.writeString(fav_add_time);
        }

        public List<? extends ApiStructure> getAsList() {
            return null;
        }

        public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
            public Person createFromParcel(Parcel in) {
                return new Person(in);
            }

            public Person[] newArray(int size) {
                return new Person[size];
            }
        };

        /**
         * Protected rather than private, so a subclass could reuse it the way PublicNovel reuses
         * Novel's constructor.
         */
        protected Person(Parcel in) {
            id = in.readInt();
            public_birthday = in.readInt();
            public_sex = in.readInt();
            public_favorites = in.readInt();
            name = in.readString();
            introduction = in.readString();
            birthday = in.readString();
            sex = in.readString();
            signup_time = in.readString();
            status = in.readString();
            profile_image = in.readParcelable(ImageData.class.getClassLoader());
            fav_add_time = in.readString();
        }
    }

    /**
     * Holds one int and implements only the marker interface.
     */
    public static class Like implements ApiStructure {
        public int likable;
    }

    /**
     * Holds one message string and implements only the marker interface.
     */
    public static class Message implements ApiStructure {
        public String message;
    }

    /**
     * Wraps an array of people. getAsList returns the list itself.
     */
    public static class ListPerson extends ArrayList<Person> implements ApiStructure {

        private static final long serialVersionUID = -1265905560565061046L;

        public List<? extends ApiStructure> getAsList() {
            return this;
        }
    }

    /**
     * These URL constants are built once, when the class loads. Paths are appended directly after
     * URL_BASE, so the value in Constants must end with a slash.
     */
    public static final String URL_BASE = Constants.URL_BASE;
    /**
     * Every constant below built from URL_API_BASE has "api/" inserted after URL_BASE.
     */
    public static final String URL_API_BASE = URL_BASE + "api/";

    /**
     * The login, signup and logout URLs are built directly from URL_BASE, not from URL_API_BASE.
     */
    public static final String URL_LOGIN          = URL_BASE + "account/login";

    public static final String URL_SIGNUP         = URL_BASE + "account/signup";
    public static final String URL_LOGOUT         = URL_BASE + "account/logout";

    // API
    public static final String URL_ACC_NORMAL     = URL_API_BASE + "account/@me/normal";

    public static final String URL_ACC_TWITTER    = URL_API_BASE + "account/@me/twitter";

    public static final String URL_ACC_REMEMBER   = URL_API_BASE + "account/@me/remember";

    public static final String URL_ACC_TMP_REGISTER = URL_API_BASE + "account/@me/tmpregister";

    public static final String URL_SERIES         = URL_API_BASE + "series/";

    /**
     * Templates containing %d are filled with String.format and one integer id. For example,
     * String.format(URL_SERIES_NOVEL, 7) yields URL_API_BASE followed by "series/7/novel/".
     */
    public static final String URL_SERIES_NOVEL   = URL_API_BASE + "series/%d/novel/";

    public static final String URL_NOVEL          = URL_API_BASE + "novel/";

    /**
     * With id 12, String.format gives URL_API_BASE followed by "novel/12/section/". The draft,
     * tag, comment and like templates below take one id the same way.
     */
    public static final String URL_NOVEL_SECTION  = URL_API_BASE + "novel/%d/section/";

    public static final String URL_NOVEL_DRAFT    = URL_API_BASE + "novel/%d/draft/";

    public static final String URL_NOVEL_TAG      = URL_API_BASE + "novel/%d/tag/";

    public static final String URL_NOVEL_COMMENT  = URL_API_BASE + "novel/%d/comment/";

    public static final String URL_NOVEL_LIKE     = URL_API_BASE + "novel/%d/like/";

    public static final String URL_TERMS          = URL_API_BASE + "series/%d/novel/";
    public static final String URL_CONTACT        = URL_API_BASE + "series/%d/novel/";
    public static final String URL_PRIVACY        = URL_API_BASE + "series/%d/novel/";
    public static final String URL_HELP           = URL_API_BASE + "series/%d/novel/";

    /**
     * Used without formatting; it ends with a slash, ready for further path text.
     */
    public static final String URL_PEOPLE         = URL_API_BASE + "people/";

    /**
     * Unlike most templates here it has no trailing slash, so String.format(URL_PEOPLE_COMMENT, 3)
     * ends in "people/3/comment".
     */
    public static final String URL_PEOPLE_COMMENT = URL_API_BASE + "people/%d/comment";
    public static final String URL_PEOPLE_FAVORITE = URL_API_BASE + "people/%d/favorite/";

    public static final String URL_FAVORITE       = URL_API_BASE + "favorite/";

    public static final String URL_BOOKMARK       = URL_API_BASE + "bookmark/";

    /**
     * Built from URL_BASE, like the account pages, not from URL_API_BASE.
     */
    public static final String URL_MNG_DB         = URL_BASE + "manage/dashboard";
}
