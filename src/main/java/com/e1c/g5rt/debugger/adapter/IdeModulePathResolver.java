/*
 * Converts between file paths used by the IDE and module ids used by the debugger, with behavior
 * chosen by the assembly type. For ELEMENT, a module id is a forward-slash path relative to the
 * workspace or to one of the project locations, and resolving back checks the workspace first,
 * then project locations. For EXECUTOR, both directions return the input unchanged; any other type
 * throws IllegalStateException.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class IdeModulePathResolver {

	private final String workspace;
	/**
	 * Keys are the first two segments of a module id joined by "/", which
	 * getExternalLibraryModulePath builds to look up the project root.
	 */
	private final Map<String, Path> projectLocations;
	private final DebugAssemblyType debugAssemblyType;

	public IdeModulePathResolver(DebugAssemblyType debugAssemblyType, String workspace,
			Map<String, Path> projectLocations) {
		this.workspace = workspace;
		this.projectLocations = projectLocations;
		this.debugAssemblyType = debugAssemblyType;
	}

	@Nullable
	public String resolveModulePath(String moduleId) {
		// A workspace file takes priority; only if it is not a regular file is the id looked up
		// among the project locations, and null is returned when neither matches.
		if (debugAssemblyType == DebugAssemblyType.ELEMENT) {
			Path modulePath = Paths.get(workspace, moduleId).toAbsolutePath();
			if (Files.isRegularFile(modulePath)) {
				return modulePath.toString();
			}

			Path externalModulePath = getExternalLibraryModulePath(moduleId);
			if (externalModulePath != null) {
				return externalModulePath.toString();
			}
			return null;
		} else if (debugAssemblyType == DebugAssemblyType.EXECUTOR) {
			return moduleId;
		}
		throw new IllegalStateException("Debug assembly type not supported."); //$NON-NLS-1$
	}

	@Nullable
	public String resolveModuleId(String modulePath) {
		if (debugAssemblyType == DebugAssemblyType.ELEMENT) {
			String relativePath = getRelativePath(modulePath);
			if (relativePath == null) {
				return null;
			}
			// Backslashes become forward slashes so ids match the "/"-split form used by
			// getExternalLibraryModulePath.
			return relativePath.replace('\\', '/');
		} else if (debugAssemblyType == DebugAssemblyType.EXECUTOR) {
			return modulePath;
		}
		throw new IllegalStateException("Debug assembly type not supported"); //$NON-NLS-1$
	}

	/**
	 * Needs more than two segments: for "a/b/c.bsl" the key "a/b" is looked up and the whole id
	 * resolved against that location, giving location/a/b/c.bsl; "a/b" alone returns null.
	 */
	private Path getExternalLibraryModulePath(String moduleId) {
		String[] moduleIdSegments = moduleId.split("/"); //$NON-NLS-1$
		if (moduleIdSegments.length > 2) {
			Path projectLocation = projectLocations.get(moduleIdSegments[0] + "/" + moduleIdSegments[1]); //$NON-NLS-1$
			if (projectLocation != null) {
				return projectLocation.resolve(moduleId);
			}
		}
		return null;
	}

	private String getRelativePath(String modulePath) {
		Path workspacePath = Paths.get(workspace);
		Path sourcePath = Paths.get(modulePath);
		// Path prefix checks compare whole name components; the workspace is tried first, then the
		// first project location in the map's iteration order that contains the path.
		if (sourcePath.startsWith(workspace)) {
			return workspacePath.relativize(sourcePath).toString();
		} else {
			for (Path projectLocation : projectLocations.values()) {
				if (sourcePath.startsWith(projectLocation)) {
					Path relativePath = projectLocation.relativize(sourcePath);
					return relativePath.toString();
				}
			}
		}
		return null;
	}

}
