/*
 * Answers queries over one FsMeta: each get method walks the locations in list order, keeps only
 * those whose name equals the requested LocationName and whose condition evaluates true for the
 * given tags, and gathers one kind of entry from them. Every call returns a new list whose entries
 * are tagged with the Location that supplied them. Several locations sharing a name all
 * contribute, in order. Nothing is cached, so the FsMeta is read afresh on each call.
 */
package com.talrotro.shared.fsmeta.model;

import com.talrotro.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class FsMetaExtractor {
	private final FsMeta meta;

	public FsMetaExtractor(FsMeta meta) {
		this.meta = meta;
	}

	/**
	 * Patterns from every matching location are concatenated; a meta with a null location list
	 * yields an empty list rather than failing.
	 */
	public List<Pattern> getPatterns(LocationName name, Set<Tag> tags) {
		final List<Pattern> patterns = new ArrayList<>();
		final List<Location> locations = meta.getLocations();
		if (null != locations) {
			for (Location loc : locations) {
				if (loc.getName().equals(name)) {
					if (loc.getCondition().eval(tags)) {
						if (null != loc.getPatterns()) {
							patterns.addAll(loc.getPatterns());
						}
					}
				}
			}
		}
		return patterns;
	}

	/**
	 * A copy with hardlinks h1 and h2 gives one entry with to [h1, h2]; copies without hardlinks
	 * are skipped. One Copy can appear here and also in getCopies when it has both to and
	 * hardlinks, and unlike getCopies this accepts TEMPLATE origin.
	 */
	public List<HardlinkInfo> getHardlinks(LocationName name, CopyOrigin origin, Set<Tag> tags) {
		final List<HardlinkInfo> links = new ArrayList<>();
		final List<Location> locations = meta.getLocations();
		if (null != locations) {
			for (Location loc : locations) {
				if (loc.getName().equals(name)) {
					if (loc.getCondition().eval(tags)) {
						final List<Copy> copyTags = loc.getCopies();
						if (null != copyTags) {
							for (Copy c : copyTags) {
								if (c.getOrigin() == origin) {
									List<String> to = new ArrayList<>();
									final List<Hardlink> hardlinkTags = c.getHardlinks();
									if (null != hardlinkTags) {
										for (Hardlink h : hardlinkTags) {
											to.add(h.getTo());
										}
									}
									if (!to.isEmpty()) {
										links.add(new HardlinkInfo(loc, c.getFrom(), to));
									}
								}
							}
						}
					}
				}
			}
		}
		return links;
	}

	public List<CopyInfo> getCopies(LocationName name, CopyOrigin origin, Set<Tag> tags) {
		final List<CopyInfo> copies = new ArrayList<>();
		final List<Location> locations = meta.getLocations();
		if (null != locations) {
			for (Location loc : locations) {
				if (loc.getName().equals(name)) {
					if (loc.getCondition().eval(tags)) {
						final List<Copy> copyTags = loc.getCopies();
						if (null != copyTags) {
							for (Copy c : copyTags) {
								// TEMPLATE copies never pass, so calling this with origin TEMPLATE
								// always returns an empty list; getTemplates serves them instead.
								if ((c.getOrigin() != CopyOrigin.TEMPLATE) && (c.getOrigin() == origin)) {
									// Hardlink-only copies have no to and are left to
									// getHardlinks.
									if (!StringUtil.isNullOrEmpty(c.getTo())) {
										copies.add(new CopyInfo(loc, c.getFrom(), c.getTo()));
									}
								}
							}
						}
					}
				}
			}
		}
		return copies;
	}

	public List<TemplateInfo> getTemplates(LocationName name, Set<Tag> tags,
			Predicate<ReplacementPolicy> replacementPredicate) {
		final List<TemplateInfo> templates = new ArrayList<>();
		final List<Location> locations = meta.getLocations();
		if (null != locations) {
			for (Location loc : locations) {
				if (loc.getName().equals(name)) {
					if (loc.getCondition().eval(tags)) {
						final List<Copy> copyTags = loc.getCopies();
						if (null != copyTags) {
							for (Copy c : copyTags) {
								if (c.getOrigin() == CopyOrigin.TEMPLATE) {
									if (!StringUtil.isNullOrEmpty(c.getTo())) {
										// The predicate picks the wanted policies, for example p
										// -> p == ReplacementPolicy.ALWAYS keeps only
										// always-replace templates.
										if (c.getReplacementPolicy().isPresent() && replacementPredicate.test(c.getReplacementPolicy().get())) {
											templates.add(new TemplateInfo(loc, c.getFrom(), c.getTo()));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return templates;
	}

	/**
	 * Symlinks carry no origin, so every symlink of a matching location is returned.
	 */
	public List<SymlinkInfo> getSymlinks(LocationName name, Set<Tag> tags) {
		final List<SymlinkInfo> symlinks = new ArrayList<>();
		final List<Location> locations = meta.getLocations();
		if (null != locations) {
			for (Location loc : locations) {
				if (loc.getName().equals(name)) {
					if (loc.getCondition().eval(tags)) {
						final List<Symlink> symlinkTags = loc.getSymlinks();
						if (null != symlinkTags) {
							for (Symlink s : symlinkTags) {
								symlinks.add(new SymlinkInfo(loc, s.getFrom(), s.getTo()));
							}
						}
					}
				}
			}
		}
		return symlinks;
	}

	/**
	 * One resolved copy: source and target paths plus the Location that supplied them.
	 */
	public static class CopyInfo {
		private final Location location;
		private final String from;
		private final String to;

		CopyInfo(Location location, String from, String to) {
			this.location = location;
			this.from = from;
			this.to = to;
		}

		public Location getLocation() {
			return location;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}

	public static class TemplateInfo {
		private final Location location;
		private final String from;
		private final String to;

		TemplateInfo(Location location, String from, String to) {
			this.location = location;
			this.from = from;
			this.to = to;
		}

		public Location getLocation() {
			return location;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}

	/**
	 * Source path with every hardlink target gathered from one Copy; getHardlinks never builds one
	 * with an empty to list.
	 */
	public static class HardlinkInfo {
		private final Location location;
		private final String from;
		private final List<String> to;

		HardlinkInfo(Location location, String from, List<String> to) {
			this.location = location;
			this.from = from;
			this.to = to;
		}

		public Location getLocation() {
			return location;
		}

		public String getFrom() {
			return from;
		}

		public List<String> getTo() {
			return to;
		}
	}

	public static class SymlinkInfo {
		private final Location location;
		private final String from;
		private final String to;

		SymlinkInfo(Location location, String from, String to) {
			this.location = location;
			this.from = from;
			this.to = to;
		}

		public Location getLocation() {
			return location;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}
}
