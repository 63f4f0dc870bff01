/*
 * Describes one music track. It can come from server JSON, from explicit values for a remote track
 * (URLs, cover and length), from values for a local file path, or from a Parcel. toJSONObject
 * writes the same keys the JSON constructor reads, but leaves out musicPath and selected. The
 * Parcel round trip carries musicPath but not selected, so an unparcelled song is never selected.
 */
package com.calromex.moabebe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calromex.moabebe.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Parcelable{
    private long id;
    private String title;
    private String artist;
    private String musicUrl;
    private String coverUrl;
    private long length;
    private String musicPath;
    /**
     * This flag exists only in memory; neither the JSON nor the Parcel form stores it.
     */
    private boolean selected;

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>(){
        @Override
        public Song createFromParcel(Parcel in){
            return new Song(in);
        }
        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * 서버의 음원정보를 파싱
     * @param json 음원 정보
     */
    public Song(JSONObject json) {
        // A JSONException is only logged, so fields read before the failing key keep their values
        // and the rest stay null or 0. A non-numeric id or length throws NumberFormatException,
        // which is not caught.
        try {
            LogUtil.d("Song", "Song JSON : " + json.toString());
            id = Long.valueOf(json.getString("id"));
            title = json.getString("title");
            artist = json.getString("artist");
            musicUrl = json.getString("music_url");
            coverUrl = json.getString("cover_url");
            length = Long.valueOf(json.getString("length"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a remote track. musicPath stays null.
     */
    public Song(long id, String title, String artist, String musicUrl, String coverUrl, long length) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.musicUrl = musicUrl;
        this.coverUrl = coverUrl;
        this.length = length;
    }

    /**
     * @param id id
     * @param title 음원 타이틀
     * @param artist 가수
     * @param musicPath 음원path
     */
    public Song(long id, String title, String artist, String musicPath) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.musicPath = musicPath;
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public Song(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.artist = in.readString();
        this.musicUrl = in.readString();
        this.coverUrl = in.readString();
        this.length = in.readLong();
        this.musicPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArtist() {
        return artist;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getID() {
        return id;
    }

    public long getLength() {
        return length;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Failures are only logged, so a partly filled object can be returned. id and length are put
     * as numbers; the JSON constructor reads them back with getString, which turns them into
     * numeric strings that Long.valueOf accepts.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("artist", artist);
            json.put("music_url", musicUrl);
            json.put("cover_url", coverUrl);
            json.put("length", length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(musicUrl);
        dest.writeString(coverUrl);
        dest.writeLong(length);
        dest.writeString(musicPath);
    }
}
