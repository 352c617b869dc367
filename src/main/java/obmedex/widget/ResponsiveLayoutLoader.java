/*
 * Loads the responsive layout resource and proves that its wide and compact widget archives differ
 * only in a fixed set of layout fields. The gzip bytes are read under a size cap and checked for
 * size and SHA-256, then decompressed and checked again. The payload is then parsed as a header
 * (magic int, version 1, record count) followed by two length-prefixed archives with nothing after
 * them. Each archive is checked by size and hash, decoded through
 * WidgetExtensionCodec.verifyRoundTrip and compared slot by slot. Root widgets must match fixed
 * dimension tables, and the rootChildIds groups must list exactly the occupied slots.
 */
package obmedex.widget;

import app.responsive.FrameTransform;
import app.responsive.SpriteData;
import app.responsive.SpriteDataBuilder;
import gfx.buffer.WidgetArchive;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public abstract class ResponsiveLayoutLoader {
	/**
	 * Sizes and hashes come in pairs that verifyIdentity checks together at each stage: the
	 * compressed resource, the expanded artifact, then each embedded archive.
	 */
	private static final int COMPRESSED_SIZE = 31611;

	private static final String COMPRESSED_SHA256 = "e0f40d1612b4e1b3e361eab72d7954ac1b9ace609aca77ee8836c28704985d79";

	private static final int ARTIFACT_SIZE = 226240;

	private static final String ARTIFACT_SHA256 = "43ce47440510231f7200a6f0ff5ba731701d84bddc5e24132bcd9b586599b041";

	private static final int MAGIC = 0x58595231;

	/**
	 * The header must declare this record count. Both decoded archives must report this many
	 * widgets, and the rootChildIds groups hold this many ids in total.
	 */
	private static final int RECORDS = 79;

	/**
	 * Both archive sizes fall within the 262144-byte bound that readArchive applies before the
	 * exact size check.
	 */
	private static final int ARCHIVE_BYTES = 113114;

	private static final int COMPACT_ARCHIVE_BYTES = 113110;

	private static final String WIDE_SHA256 = "8e00686fd666c1b42e8bc2ffdc2422b109cfe0a690a4052de96a99263bfe4a08";

	private static final String COMPACT_SHA256 = "068169edf86286b00a2332445c90b7aa1ec1987610772828b71373046fd8805b";

	/**
	 * Root widget ids, aligned by index with the four dimension tables and with rootChildIds.
	 * checkRoots compares width entries to rotationAngle and height entries to opacityLevel. At
	 * index 11 (root 19296), the wide widget needs 512 and 503 and the compact one needs 512 and
	 * 310.
	 */
	public static final int[] rootIds = {5292, 39600, 22000, 28000, 39900, 40800, 34600, 15106, 3559, 42050,
		42160, 19296, 34400, 37000, 37650};

	public static final int[] wideWidths = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};

	public static final int[] wideHeights = {527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503, 527, 527, 527};

	public static final int[] compactWidths = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};

	public static final int[] compactHeights = {334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 310, 334, 334, 334};

	public static ResponsiveLayout load()throws IOException{
		InputStream compressed=ResponsiveLayoutLoader.class.getResourceAsStream("/obmedex-responsive-layout-v1.gz");
		if(compressed==null)throw new IOException("missing classpath resource /obmedex-responsive-layout-v1.gz");
		byte[]archive;
		try{
			// readAll fails as soon as more than COMPRESSED_SIZE bytes arrive, so an oversized
			// resource is never fully buffered. A short resource passes here and is rejected by
			// verifyIdentity.
			archive=readAll(compressed,COMPRESSED_SIZE);
		}finally{
			compressed.close();
		}
		verifyIdentity(archive,COMPRESSED_SIZE,COMPRESSED_SHA256,"compressed responsive artifact");
		GZIPInputStream gzip=new GZIPInputStream(new ByteArrayInputStream(archive));
		byte[]payload;
		// The expansion gets the same kind of cap, which bounds memory before the hash is checked.
		try{payload=readAll(gzip,ARTIFACT_SIZE);}finally{gzip.close();}
		verifyIdentity(payload,ARTIFACT_SIZE,ARTIFACT_SHA256,"responsive artifact");
		DataInputStream data=new DataInputStream(new ByteArrayInputStream(payload));
		// The || short-circuits, so the version short is read only when the magic matches; either
		// mismatch rejects the artifact.
		if(data.readInt()!=MAGIC||data.readUnsignedShort()!=1)
			throw new IOException("Obmedex responsive artifact header mismatch");
		int records=data.readUnsignedShort();
		if(records!=RECORDS)throw new IOException("Obmedex responsive record count "+records+" != "+RECORDS);
		// The wide archive precedes the compact one in the payload, and each carries its own int
		// length prefix.
		byte[]wide=readArchive(data,"wide");
		byte[]compact=readArchive(data,"compact");
		// Any byte left after the second archive is rejected, so the payload must be consumed
		// exactly.
		if(data.read()!=-1)throw new IOException("trailing Obmedex responsive artifact bytes");
		verifyIdentity(wide,ARCHIVE_BYTES,WIDE_SHA256,"wide responsive archive");
		verifyIdentity(compact,COMPACT_ARCHIVE_BYTES,COMPACT_SHA256,"compact responsive archive");
		WidgetArchive wideArchive=WidgetExtensionCodec.verifyRoundTrip(wide);
		WidgetArchive compactArchive=WidgetExtensionCodec.verifyRoundTrip(compact);
		// The decoded counts are compared with the header value, which was already checked against
		// RECORDS.
		if(wideArchive.count!=records||compactArchive.count!=records)
			throw new IOException("Obmedex responsive sparse archive count mismatch");
		// Collects occupied slot numbers. Because i only increases, the list is ascending, and the
		// final Arrays.equals against the sorted ownership array relies on that order.
		ArrayList<Integer>layout=new ArrayList<Integer>(records);
		// Probes slots 0 through 65534 in both archives. A widget present in one variant and
		// absent in the other fails at once.
		for(int i=0;i<65535;i++){
			SpriteData first=wideArchive.getWidget(i);
			SpriteData second=compactArchive.getWidget(i);
			if((first==null)!=(second==null))
				throw new IOException("Obmedex responsive pair presence changed at slot "+i);
			if(first==null)continue;
			// Child tuples are validated on both sides before the wide arrays are cloned into the
			// candidate below.
			checkChildTuple(first,"wide");
			checkChildTuple(second,"compact");
			// The candidate starts as a field-by-field copy of the compact widget, with array
			// fields passed through SpriteData.copyIntArray or clone().
			SpriteDataBuilder state=new SpriteDataBuilder(second.widthOffset);
			state.heightOffset=second.heightOffset;
			state.anchorX=second.anchorX;
			state.anchorY=second.anchorY;
			state.frameCount=second.frameCount;
			state.frameDuration=second.frameDuration;
			state.rotationAngle=second.rotationAngle;
			state.opacityLevel=second.opacityLevel;
			state.colorTint=second.colorTint;
			state.tintStrength=second.tintStrength;
			state.frameIndices=SpriteData.copyIntArray(second.frameIndices);
			state.frameDelays=SpriteData.copyIntArray(second.frameDelays);
			int[][]maps=second.contentArrays;
			int[][]mapCopy=null;
			// A null contentArrays stays null. Otherwise a new outer array receives each row
			// through copyIntArray.
			if(maps!=null){
				mapCopy=new int[maps.length][];
				for(int j=0;j<maps.length;j++)mapCopy[j]=SpriteData.copyIntArray(maps[j]);
			}
			state.contentArrays=mapCopy;
			state.flipHorizontal=second.flipHorizontal;
			state.nameKey=second.nameKey;
			state.labelKey=second.labelKey;
			String[]actions=second.optionNames;
			state.optionNames=actions==null?null:actions.clone();
			state.interactive=second.interactive;
			state.actionCount=second.actionCount;
			state.actionSlot=second.actionSlot;
			state.cursorType=second.cursorType;
			state.menuPriority=second.menuPriority;
			state.hoverIndex=second.hoverIndex;
			state.groupId=second.groupId;
			state.actionText=second.actionText;
			state.actionSlots=SpriteData.copyIntArray(second.actionSlots);
			state.actionMode=second.actionMode;
			state.tooltipKey=second.tooltipKey;
			state.hasTooltip=second.hasTooltip;
			state.hidden=second.hidden;
			state.tooltipText=second.tooltipText;
			state.parentSlot=second.parentSlot;
			state.sticky=second.sticky;
			state.wrapAround=second.wrapAround;
			state.clipToBounds=second.clipToBounds;
			state.linkIndices=SpriteData.copyIntArray(second.linkIndices);
			state.altIndices=SpriteData.copyIntArray(second.altIndices);
			state.subIndices=SpriteData.copyIntArray(second.subIndices);
			state.subCount=second.subCount;
			state.dynamicSize=second.dynamicSize;
			state.minWidth=second.minWidth;
			state.maxWidth=second.maxWidth;
			state.scalable=second.scalable;
			state.rotatable=second.rotatable;
			state.anchorList=SpriteData.copyIntArray(second.anchorList);
			state.anchorOffsets=SpriteData.copyIntArray(second.anchorOffsets);
			state.visibleOnLoad=second.visibleOnLoad;
			state.animated=second.animated;
			state.looping=second.looping;
			state.reversed=second.reversed;
			state.priorityLevel=second.priorityLevel;
			state.stackOrder=second.stackOrder;
			state.shortFrames=second.shortFrames==null?null:second.shortFrames.clone();
			state.shortOffsets=second.shortOffsets==null?null:second.shortOffsets.clone();
			state.frameTransforms=second.frameTransforms==null?null:second.frameTransforms.clone();
			state.colorTable=second.colorTable==null?null:second.colorTable.clone();
			state.alphaTable=second.alphaTable==null?null:second.alphaTable.clone();
			state.variantCount=second.variantCount;
			state.recolorable=second.recolorable;
			state.mirrored=second.mirrored;
			state.hasTransparency=second.hasTransparency;
			state.transformCount=second.transformCount;
			state.shadowOffset=second.shadowOffset;
			state.glowRadius=second.glowRadius;
			state.lightLevel=second.lightLevel;
			state.solid=second.solid;
			state.castsShadow=second.castsShadow;
			state.isTransparent=second.isTransparent;
			state.alphaScale=second.alphaScale;
			state.textContent2=second.textContent2;
			state.lit=second.lit;
			state.clickable=second.clickable;
			state.scaleFactor=second.scaleFactor;
			state.idleTransform=second.idleTransform;
			state.hoverTransform=second.hoverTransform;
			state.clipX=second.clipX;
			state.clipY=second.clipY;
			state.clipWidth=second.clipWidth;
			state.clipHeight=second.clipHeight;
			state.offsetX=second.offsetX;
			state.offsetY=second.offsetY;
			state.zoomLevel=second.zoomLevel;
			state.zoomStep=second.zoomStep;
			state.paddingLeft=second.paddingLeft;
			state.paddingRight=second.paddingRight;
			state.paddingTop=second.paddingTop;
			state.rotationSpeed=second.rotationSpeed;
			state.fadeIn=second.fadeIn;
			state.fadeOut=second.fadeOut;
			state.blendAmount=second.blendAmount;
			state.layerIndex=second.layerIndex;
			state.cached=second.cached;
			state.ambientLevel=second.ambientLevel;
			state.specularLevel=second.specularLevel;
			state.bumpStrength=second.bumpStrength;
			state.variantIndex=second.variantIndex;
			state.soundKey=second.soundKey;
			state.animationKey=second.animationKey;
			state.version=second.version;
			// Layout-only fields come from the wide variant; the rest must equal it
			state.rotationAngle=first.rotationAngle;
			state.opacityLevel=first.opacityLevel;
			state.hoverIndex=first.hoverIndex;
			state.nameKey=first.nameKey;
			// checkChildTuple has already ensured these three wide arrays are all null or all
			// non-null with equal lengths.
			state.linkIndices=first.linkIndices==null?null:first.linkIndices.clone();
			state.altIndices=first.altIndices==null?null:first.altIndices.clone();
			state.subIndices=first.subIndices==null?null:first.subIndices.clone();
			state.subCount=first.subCount;
			state.idleTransform=first.idleTransform;
			state.hoverTransform=first.hoverTransform;
			// Ten fields (rotationAngle, opacityLevel, hoverIndex, nameKey, the three child
			// arrays, subCount, idleTransform, hoverTransform) are now taken from the wide widget.
			// Any other difference between the variants, as judged by sameAs and the two text
			// comparisons, makes the slot fail.
			SpriteData candidate=new SpriteData(state);
			// Tooltip and secondary text are compared here as well as through sameAs.
			if(!first.sameAs(candidate)||!equalsNullable(first.tooltipText,candidate.tooltipText)
				|| !equalsNullable(first.textContent2,candidate.textContent2))
				throw new IOException("Obmedex responsive artifact changes non-layout state at slot "+first.widthOffset);
			layout.add(Integer.valueOf(i));
		}
		// Root checks run after the slot scan, so a pair mismatch at any slot is reported before a
		// root dimension mismatch.
		checkRoots(wideArchive,wideWidths,wideHeights,"wide");
		checkRoots(compactArchive,compactWidths,compactHeights,"compact");
		int[]rootList=new int[layout.size()];
		for(int i=0;i<layout.size();i++)rootList[i]=layout.get(i).intValue();
		// Flattens rootChildIds in order. Each group must start with its own root id, and the at
		// guard stops the groups from listing more ids than there are occupied slots.
		int[]roots=new int[layout.size()];
		int at=0;
		for(int i=0;i<rootIds.length;i++){
			int[]ids=rootChildIds[i];
			if(ids.length==0||ids[0]!=rootIds[i])
				throw new IOException("Obmedex responsive root ownership mismatch at "+rootIds[i]);
			for(int id:ids){
				if(at>=roots.length)throw new IOException("Obmedex responsive root ownership is oversized");
				roots[at++]=id;
			}
		}
		// Worked count: the 15 groups hold 3+3+5+4+13+3+3+20+2+3+3+3+3+5+6 = 79 ids, matching
		// RECORDS.
		if(at!=roots.length)throw new IOException("Obmedex responsive root ownership count "+at+" != "+roots.length);
		// After sorting, equality with rootList means every occupied slot belongs to exactly one
		// group. A duplicated id, or the id of an empty slot, would make the arrays differ even
		// when their lengths match.
		Arrays.sort(roots);
		if(!Arrays.equals(roots,rootList))
			throw new IOException("Obmedex responsive root ownership does not cover artifact");
		// Both slot arrays are cast to SpriteData[] and cloned, so the returned layout has its own
		// arrays; clone() is shallow, so the SpriteData elements are shared with the archives.
		return new ResponsiveLayout(((SpriteData[])wideArchive.slots).clone(),((SpriteData[])compactArchive.slots).clone(),rootList);
	}

	/**
	 * Reads a four-byte big-endian length and then exactly that many bytes. Lengths of zero,
	 * negative, or above 262144 are rejected before allocation, and readFully throws EOFException
	 * if the stream ends early.
	 */
	public static byte[] readArchive(DataInputStream data,String label)throws IOException{
		int size=data.readInt();
		if(size<=0||size>256*1024)
			throw new IOException("invalid Obmedex "+label+" responsive archive length "+size);
		byte[]bytes=new byte[size];
		data.readFully(bytes);
		return bytes;
	}

	/**
	 * Buffers the whole stream and fails once the total passes expected. Exactly expected bytes
	 * are accepted, and a shorter result is returned for the caller's identity check to reject.
	 */
	public static byte[] readAll(InputStream input,int expected)throws IOException{
		ByteArrayOutputStream output=new ByteArrayOutputStream(expected);
		byte[]buffer=new byte[8192];
		for(;;){
			int count=input.read(buffer);
			if(count==-1)return output.toByteArray();
			output.write(buffer,0,count);
			if(output.size()>expected)throw new IOException("Obmedex responsive artifact oversized");
		}
	}

	/**
	 * Hashes first, then rejects on either a length or a hash mismatch. The message reports the
	 * actual length and digest, not the expected ones.
	 */
	public static void verifyIdentity(byte[]data,int size,String sha256,String label)throws IOException{
		String actual=ArtifactArchiveLoader.sha256Hex(data);
		if(data.length!=size||!sha256.equals(actual))
			throw new IOException(label+" identity mismatch: bytes="+data.length+", sha256="+actual);
	}

	/**
	 * Two nulls are equal; a null and a non-null value are not.
	 */
	private static boolean equalsNullable(String left,String right){
		return left==null?right==null:left.equals(right);
	}

	/**
	 * The three child arrays form a tuple: either all null, or all present with the same length.
	 * Lengths 2, 2 and 3 throw, and so does one null array beside two present ones.
	 */
	public static void checkChildTuple(SpriteData item,String role)throws IOException{
		int[]models=item.linkIndices;
		int[]colors=item.altIndices;
		int[]textures=item.subIndices;
		if(models==null||colors==null||textures==null){
			if(models!=null||colors!=null||textures!=null)
				throw new IOException("Obmedex "+role+" responsive child tuple is malformed at slot "+item.widthOffset);
		}else{
			if(models.length!=colors.length||models.length!=textures.length)
				throw new IOException("Obmedex "+role+" responsive child tuple is malformed at slot "+item.widthOffset);
		}
	}

	/**
	 * Each root must exist in the archive, have anchorY 0 and scalable set, and match the width
	 * and height entries at its own index.
	 */
	public static void checkRoots(WidgetArchive archive,int[]width,int[]height,String role)throws IOException{
		for(int i=0;i<rootIds.length;i++){
			SpriteData widget=archive.getWidget(rootIds[i]);
			if(widget==null||widget.anchorY!=0||!widget.scalable
				|| widget.rotationAngle!=width[i]||widget.opacityLevel!=height[i])
				throw new IOException("Obmedex "+role+" responsive root mismatch at "+rootIds[i]);
		}
	}

	/**
	 * Ownership groups aligned with rootIds. Each group begins with its root id and lists the
	 * slots it owns, which may be numerically below the root, as 34599 is under 34600.
	 */
	public static final int[][]rootChildIds={{5292,5293,5385},{39600,39601,39700},
		{22000,22001,22007,22009,22010},{28000,28001,28006,28008},
		{39900,39901,39905,39910,39915,39920,39925,39930,39935,39940,39945,39950,42400},
		{40800,40801,40807},{34600,34601,34599},
		{15106,42000,42003,42005,42006,42007,42008,42010,42011,42012,42013,42014,42015,42017,42018,42019,42021,42022,42023,42024},
		{3559,40980},{42050,42051,42053},{42160,42161,42163},{19296,19297,36871},
		{34400,34401,34403},{37000,37001,37002,37011,37014},{37650,37651,37655,37659,37663,37667}};
}
