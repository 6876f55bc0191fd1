/*
 * Describes one gallery image by path, name, id, an integer type and optional Drive image
 * metadata, and serializes itself through Externalizable. Equality and hashing use only type, path
 * and name, so items that differ only in id or metadata compare equal. Serialization writes id,
 * path, name and type in that order. Metadata is not written, so it is null after an item is read
 * back.
 */
package my.mobi.android.apps4u.cloudfilemanager.gallery;

import com.google.api.services.drive.model.File;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GalleryItem implements Externalizable {
	private String path;
	private String name;
	private String id;
	private File.ImageMediaMetadata imageMediaMetadata;
	int type;

	/**
	 * Externalizable reading needs this public no-argument constructor: it creates the object
	 * first, then calls readExternal to fill the fields.
	 */
	public GalleryItem() {

	}

	public GalleryItem(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setImageMediaMetadata(File.ImageMediaMetadata imageMediaMetadata) {
		this.imageMediaMetadata = imageMediaMetadata;
	}

	public File.ImageMediaMetadata getImageMediaMetadata() {
		return imageMediaMetadata;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		GalleryItem that = (GalleryItem) o;

		if (type != that.type)
			return false;
		if (path != null ? !path.equals(that.path) : that.path != null)
			return false;
		return !(name != null ? !name.equals(that.name) : that.name != null);
	}

	@Override
	public int hashCode() {
		// Combines type, path and name with the usual 31 multiplier, counting null fields as 0,
		// which matches the null handling in equals.
		int result = type;
		result = 31 * result + (path != null ? path.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "GalleryItem{" +
				"type=" + type +
				", path='" + path + '\'' +
				", name='" + name + '\'' +
				'}';
	}


	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read the fields in this same order and with the same types, or data
		// that was already written can no longer be read.
		out.writeObject(id);
		out.writeObject(path);
		out.writeObject(name);
		out.writeInt(type);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = (String) in.readObject();
		path = (String) in.readObject();
		name = (String) in.readObject();
		type = in.readInt();
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
