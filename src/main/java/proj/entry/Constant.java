package proj.entry;

/**
 * Constants shared by the classes that implement it.
 */
public interface Constant {

	/** suffixes of compressed textures (reversed like "gnp" for png) that can stand for one image */
	String[] TEXTURE_COMPRESS_SUFFIX_ARRAY = { "mkp", "rvp", "cta", "sdd" };
}
