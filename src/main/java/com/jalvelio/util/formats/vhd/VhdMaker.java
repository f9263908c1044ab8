/*
 * Appends a VHD-style footer to an existing raw image file so that it becomes a fixed disk.
 * createFixedDisk reads the file length as the data size, prepareFooter fills the footer fields
 * with a timestamp and a random id, and setDiskGeometry derives cylinders, heads and sectors per
 * track from that size. The footer is then serialised by VhdFooter and written at the end of the
 * file.
 */
package com.jalvelio.util.formats.vhd;

import com.jalvelio.util.ArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class VhdMaker {

	public void createFixedDisk(File img) throws IOException {
		// The length must be read before the footer is appended, or the footer's own bytes would
		// count toward the disk size; fixed disks get -1 as the data offset.
		VhdFooter footer = prepareFooter(DiskType.FIXED, img.length(), -1);
		byte[] footerBytes = footer.toFooterBytes();
		
		// Append mode keeps the image data, so the footer lands after its last byte.
		try (FileOutputStream out = new FileOutputStream(img, true)) {
			out.write(footerBytes);
		}
	}
	
	public VhdFooter prepareFooter(DiskType diskType, long dataSize, long dataOffset) throws IOException {
		VhdFooter footer = new VhdFooter();
		footer.cookie8b = "conectix";
		footer.features32 = 2;
		footer.fileFormatVersion32 = 0x00010000;
		footer.dataOffset64 = dataOffset;
		
		Date now = new Date();
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		epoch.set(2000, 0, 1, 0, 0, 0);
		// Seconds elapsed since 2000-01-01 00:00 GMT, narrowed to an int.
		footer.timeStamp32 = (int) ((now.getTime() - epoch.getTimeInMillis()) / 1000);
		
		footer.creatorApplication4b = "hdj ";
		footer.creatorVersion32 = 0x00010000;
		footer.creatorHostOS32 = 1466511979;
		
		footer.originalSize64 = dataSize;
		footer.currentSize64 = footer.originalSize64;
		
		setDiskGeometry(footer, footer.originalSize64);
		
		footer.diskType32 = diskType.ordinal();
		footer.uniqueId16b = ArrayUtils.copyOf(UUID.randomUUID().toString().getBytes("utf-8"), 16);
		footer.checksum32 = 0;
		footer.savedState8 = 0;
		footer.reserved427b = new byte[427];
		
		return footer;
	}
	
	// computes CHS geometry values for the given image size
	private void setDiskGeometry(VhdFooter footer, long backingFileSize)
	{
	    long totalSectors;
	    long sectorsTrk;
	    long heads;
	    long cylinderTimesHeads;

	    // If the size is larger than the maximum size
	    // supported by CHS geometry
	    // set CHS to its max values.
	    totalSectors = backingFileSize/512;

	    // The sector count is capped at 65535 cylinders × 16 heads × 255 sectors, so larger images
	    // report the maximum geometry.
	    if (totalSectors > 65535L * 16 * 255) {
	        totalSectors = 65535L * 16 * 255;
	    }

	    // Scales from 255 to 17 to 31 to 63 sectors per track
	    // in order to generate fixed geometry values for a given size.
	    if (totalSectors > 65535 * 16 * 63) {
	        sectorsTrk = 255;
	        heads = 16;
	        cylinderTimesHeads = totalSectors / sectorsTrk;
	    } else {
	        sectorsTrk = 17;
	        cylinderTimesHeads = totalSectors / sectorsTrk;

	        // Example: a 10 MiB image has 20480 sectors, which is 1204 cylinder-heads at 17
	        // sectors per track. That gives 2 heads, raised to 4; 1204 < 4096, so 17 stays, and
	        // the result is 301 cylinders, 4 heads and 17 sectors.
	        heads = (cylinderTimesHeads + 1023) / 1024;

	        if (heads < 4) {
	            heads = 4;
	        }

	        // If 17 sectors per track would need 1024 or more cylinders for the chosen head count,
	        // it retries at 31 sectors with 16 heads.
	        if (cylinderTimesHeads >= (heads * 1024) || heads > 16) {
	            sectorsTrk = 31;
	            heads = 16;
	            cylinderTimesHeads = totalSectors / sectorsTrk;
	        }

	        // Still at least 1024 cylinders with 16 heads, so it falls back to 63 sectors per
	        // track.
	        if (cylinderTimesHeads >= (heads * 1024)) {
	            sectorsTrk = 63;
	            heads = 16;
	            cylinderTimesHeads = totalSectors / sectorsTrk;
	        }
	    }
	    // Cylinders are the truncated per-head quotient, so leftover sectors are not covered by
	    // the geometry.
	    footer.cylinders16 = (int) (cylinderTimesHeads / heads);
	    footer.heads8 = (int) heads;
	    footer.sectorsPerTrack8 = (int) sectorsTrk;
	}
}
