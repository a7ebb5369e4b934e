/*
 * Ant task that extends a referenced project path. Nested paths, file sets and directory sets are
 * appended to that path. When the task runs and the path's last entry is a directory, every .jar
 * file found under that directory, at any depth, is appended as well. setRefId must run before any
 * nested element is added, since each add dereferences the path.
 */
package com.zallador.utf.anttasks;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class AddToPath extends Task {
	/*
	 * Referenced Path(ant classpath)
	 */
	private Path path;

	/**
	 * Reuses the Path already registered under this id, or creates an empty one and registers it,
	 * so that later references to the same id see the additions.
	 */
	public void setRefId(String id) {
		path = (Path) getProject().getReference(id);
		if (path == null) {
			path = new Path(getProject());
			getProject().addReference(id, path);
		}
	}

	/* Add set of paths */
	public void add(Path c) {
		path.add(c);
	}

	/* Add files matching the fileset. */
	public void add(FileSet c) {
		path.add(c);
	}

	/* Add directories matching the directory set */
	public void add(DirSet c) {
		path.add(c);
	}
	
	/**
	 * Any failure while listing yields an empty array, including a path that was never set, so
	 * execute then does nothing.
	 */
	private String[] list(Path path){
		try{
			return path.list();
		}catch(Exception e){
			return new String[0];
		}
	}

	/**
	 * Walks the tree depth first and adds each file whose name ends in lower-case .jar to the
	 * given list, which is returned as the same object. An IOException is logged and keeps the
	 * entries found so far.
	 */
	private List<Path> getFileNames(List<Path> fileNames, java.nio.file.Path directory) {
		try (DirectoryStream<java.nio.file.Path> directoryStream = Files.newDirectoryStream(directory)) {
			for (java.nio.file.Path lpath : directoryStream) {
				// if directory then recurse.
				if (lpath.toFile().isDirectory()) {
					getFileNames(fileNames, lpath);
				} else {
					if (lpath.toFile().getName().endsWith(".jar")) {
						log(MessageFormat.format("Classpath++ {0}", lpath.toFile().getAbsolutePath()), Project.MSG_INFO);
						fileNames.add(new Path(getProject(), lpath.toAbsolutePath().toString()));
					}
				}
			}
		} catch (IOException ex) {
			// There were problems finding the files.
			getProject().log(ex.getLocalizedMessage(), ex, Project.MSG_ERR);
		}
		return fileNames;
	}

	public void execute() {
		int length = list(path).length;
		if(length > 0){
			// Only the last entry is checked: for a path of a.jar followed by lib, the jars under
			// lib and its subdirectories are appended after lib.
			java.nio.file.Path addedPath = Paths.get(path.list()[length - 1]);
			//last entry in the path is a directory
			if(addedPath.toFile().isDirectory()){
				List<Path> jarFiles = getFileNames(new ArrayList<Path>(), addedPath);
				// Each jar goes through add(Path), so it lands in the referenced path itself.
				jarFiles.stream().forEach(this::add);
			}
		}
	}
}
