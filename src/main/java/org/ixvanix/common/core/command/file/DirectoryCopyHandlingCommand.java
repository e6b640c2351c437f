/*
 * Copies each source path to the destination at the same index by walking the source tree, so
 * files and subfolders keep their relative paths. Copies run in list order and stop at the first
 * I/O error, which is rethrown unchecked.
 */
package org.ixvanix.common.core.command.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.ixvanix.common.core.command.Command;

/**
 * Copies each source path to the destination path at the same index: a file
 * as a file, a folder with everything in it.
 */
public class DirectoryCopyHandlingCommand implements Command {

	private final List<String> sources;
	private final List<String> destinations;

	public DirectoryCopyHandlingCommand(List<String> sources, List<String> destinations) {
		this.sources = sources;
		this.destinations = destinations;
	}

	@Override
	public void run() {
		try {
			// destinations must hold at least as many entries as sources; any extra destinations
			// are not used.
			for (int i = 0; i < sources.size(); i++) {
				Path source = Paths.get(sources.get(i));
				Path dest = Paths.get(destinations.get(i));
				try (Stream<Path> paths = Files.walk(source)) {
					for (Path path : (Iterable<Path>) paths::iterator) {
						// Example: for source /a, the path /a/b/c.txt relativizes to b/c.txt, so
						// the target is dest/b/c.txt. For a plain file source the relative path is
						// empty, so the target is dest itself.
						Path target = dest.resolve(source.relativize(path).toString());
						if (Files.isDirectory(path)) {
							Files.createDirectories(target);
						} else {
							Files.createDirectories(target.getParent());
							Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
