/*
 * Resizes an image file to a given height while keeping its aspect ratio, and writes it in the
 * format named by the destination's extension.
 */
package com.dradavo.content.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * 按指定高度等比例缩放图片，按目标文件的扩展名（gif、png、jpg、jpeg、bmp）保存
	 */
	public static void scale2Height(String src, String dest, int height) throws IOException {
		BufferedImage source = ImageIO.read(new File(src));
		// Multiplication comes before division, so a 300 by 150 image at height 200 becomes
		// 300*200/150 = 400 wide.
		int width = source.getWidth() * height / source.getHeight();
		// Format is the text after the last dot, lowercased, so photo.JPG gives jpg.
		String format = dest.substring(dest.lastIndexOf(".") + 1).toLowerCase();
		// jpg、bmp不支持透明通道
		int type = ("png".equals(format) || "gif".equals(format)) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage target = new BufferedImage(width, height, type);
		Graphics2D g = target.createGraphics();
		g.drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		// ImageIO.write returns false when it has no writer for the format; that is turned into an
		// IOException.
		if (!ImageIO.write(target, format, new File(dest))) {
			throw new IOException("unsupported image format: " + format);
		}
	}
}
