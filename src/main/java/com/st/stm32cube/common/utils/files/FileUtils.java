package com.st.stm32cube.common.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File utilities of the STM32Cube plug-ins.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a directory with all it holds.
	 */
	public static void delete(Path path) throws IOException {
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts each entry before its parent directory, so every directory is
			// empty when it is deleted.
			paths = walk.sorted(Comparator.reverseOrder()).toList();
		}
		for (Path p : paths) {
			Files.delete(p);
		}
	}
}
