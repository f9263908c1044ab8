/*
 * Sends selection and mutation commands for computers, networks, nodes, items and table entries to
 * a REST backend. Each public overload turns its target into a path string array. It then POSTs a
 * SelectionCommand to base URI + source + "/selection" or a MutationCommand to base URI + source +
 * "/model" ("forget" is the only mutation). Single-target calls throw IllegalStateException if the
 * result lists any error. List calls match the returned errors back to their entries and split
 * them into caller-supplied succeeded and failed lists. Every request first checks that it runs
 * off the UI thread. Loading is delegated to the loader service.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public abstract class FilesUiSelectionService {
	private final UiPreconditions uiPreconditions;
	private final TreePathFactory treePathFactory;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	/**
	 * Inserted between the endpoint's base URI and "/selection" or "/model" in every request URL.
	 */
	private final String source;
	private final FilesUiFilesLoaderService loaderService;

	public FilesUiSelectionService(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate,
			TreePathFactory treePathFactory, String source, FilesUiFilesLoaderService loaderService) {
		super();
		this.uiPreconditions = uiPreconditions;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.treePathFactory = treePathFactory;
		this.source = source;
		this.loaderService = loaderService;
	}

	private String[] getComputerPath(FilesUiComputer computer) {
		return computer.getPath().toStringArray();
	}

	public void clear(FilesUiNetwork network) {
		selectNode("clear", getNetworkPath(network));
	}

	public void include(FilesUiComputer computer) {
		selectNode("include", getComputerPath(computer));
	}

	public void remove(FilesUiComputer computer) {
		selectNode("remove", getComputerPath(computer));
	}

	public void clear(FilesUiComputer computer) {
		selectNode("clear", getComputerPath(computer));
	}

	private String[] getNetworkPath(FilesUiNetwork network) {
		return network.getPath().toStringArray();
	}

	public void include(FilesUiNetwork network) {
		selectNode("include", getNetworkPath(network));
	}

	public void remove(FilesUiNetwork network) {
		selectNode("remove", getNetworkPath(network));
	}

	private String[] getNodePath(FilesUiNode node) {
		return node.getPath().toStringArray();
	}

	public void include(FilesUiNode node) {
		selectNode("include", getNodePath(node));
	}

	/**
	 * The filter must carry a rule id; otherwise the overload at 386 throws
	 * IllegalArgumentException before any request is made.
	 */
	public void include(FilesUiNode node, ItemNameFilter filter) {
		selectNode("include", filter, getNodePath(node));
	}

	public void exclude(FilesUiNode node) {
		selectNode("exclude", getNodePath(node));
	}

	public void exclude(FilesUiNode node, ItemNameFilter filter) {
		selectNode("exclude", filter, getNodePath(node));
	}

	public void remove(FilesUiNode node) {
		selectNode("remove", getNodePath(node));
	}

	public void remove(FilesUiNode node, ItemNameFilter filter) {
		selectNode("remove", filter, getNodePath(node));
	}

	public void clear(FilesUiNode node) {
		selectNode("clear", getNodePath(node));
	}

	/**
	 * Unlike the other operations, forget goes to the "/model" endpoint as a mutation command.
	 */
	public void forget(FilesUiNode node) {
		mutateNode("forget", getNodePath(node));
	}

	private String[] getItemPath(FilesUiItem item) {
		return item.getPath().toStringArray();
	}

	public void include(FilesUiItem item) {
		selectItem("include", getItemPath(item));
	}

	public void exclude(FilesUiItem item) {
		selectItem("exclude", getItemPath(item));
	}

	public void remove(FilesUiItem item) {
		selectItem("remove", getItemPath(item));
	}

	public void forget(FilesUiItem item) {
		mutateItem("forget", getItemPath(item));
	}

	/**
	 * The two output lists are filled rather than returned; entries that succeed or fail are
	 * appended to whatever the lists already hold.
	 */
	public void include(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		select("include", entries, succeeded, failed);
	}

	public void include(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries,
			List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
		select("include", filter, entries, succeeded, failed);
	}

	public void exclude(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		select("exclude", entries, succeeded, failed);
	}

	public void exclude(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries,
			List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
		select("exclude", filter, entries, succeeded, failed);
	}

	public void remove(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		select("remove", entries, succeeded, failed);
	}

	public void remove(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries,
			List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
		select("remove", filter, entries, succeeded, failed);
	}

	public void clear(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		select("clear", entries, succeeded, failed);
	}

	public void forget(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		mutate("forget", entries, succeeded, failed);
	}

	/**
	 * Sends all entries in one request. The map, keyed by type and path, lets returned errors be
	 * traced back to the original entries. Two entries with the same type and path share a key:
	 * both are sent, but only the last one is reported. Entries left in the map after removing
	 * errors are added to succeeded in HashMap order, not in input order.
	 */
	private void mutate(String action, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		Map<EntryId, FilesUiTableEntry> map = Maps.newHashMap();
		List<MutationCommand.Entry> list = Lists.newArrayList();
		for (FilesUiTableEntry entry : entries) {
			entry.accept(new FilesUiTableEntryVisitor() {
				@Override
				public void visit(FilesUiItem item) {
					map.put(new EntryId("item", item.getPath()), item);
					list.add(new MutationCommand.Entry("item", getItemPath(item)));
				}

				@Override
				public void visit(FilesUiNode node) {
					map.put(new EntryId("node", node.getPath()), node);
					list.add(new MutationCommand.Entry("node", getNodePath(node)));
				}
			});
		}
		MutationCommandResult result = mutate(action, list);
		for (MutationCommandResult.Entry entry : result.getErrors()) {
			// The server returns paths as string arrays, so they are rebuilt as TreePath to match
			// the keys; an error for an entry not in the map, or one already removed, is ignored.
			EntryId id = new EntryId(entry.getEntry().getType(), treePathFactory.create(entry.getEntry().getPath()));
			Optional.ofNullable(map.remove(id)).ifPresent(failed::add);
		}
		succeeded.addAll(map.values());
	}

	private void select(String action, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
			List<FilesUiTableEntry> failed) {
		select(action, OptionalLong.empty(), entries, succeeded, failed);
	}

	private void select(String action, ItemNameFilter filter, List<? extends FilesUiTableEntry> entries,
			List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
		// Only the rule id of the filter is sent, so a filter without one cannot be expressed and
		// is rejected.
		Preconditions.checkArgument(filter.getRuleId().isPresent(), "filter rule id required");
		select(action, filter.getRuleId(), entries, succeeded, failed);
	}

	private void select(String action, OptionalLong filterId, List<? extends FilesUiTableEntry> entries,
			List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
		Map<EntryId, FilesUiTableEntry> map = Maps.newHashMap();
		List<SelectionCommand.Entry> list = Lists.newArrayList();
		for (FilesUiTableEntry entry : entries) {
			entry.accept(new FilesUiTableEntryVisitor() {
				@Override
				public void visit(FilesUiItem item) {
					// A filtered operation on any item throws IllegalStateException during the
					// loop, so no request is sent for the whole batch.
					Preconditions.checkState(!filterId.isPresent(), "filter operation unsupported on items");
					map.put(new EntryId("item", item.getPath()), item);
					list.add(new SelectionCommand.Entry("item", getItemPath(item)));
				}

				@Override
				public void visit(FilesUiNode node) {
					map.put(new EntryId("node", node.getPath()), node);
					list.add(new SelectionCommand.Entry("node", getNodePath(node)));
				}
			});
		}
		// Errors are handled the same way as in the mutate batch: matched entries move to failed,
		// and the rest go to succeeded.
		SelectionCommandResult result = select(action, filterId, list);
		for (SelectionCommandResult.Entry entry : result.getErrors()) {
			EntryId id = new EntryId(entry.getEntry().getType(), treePathFactory.create(entry.getEntry().getPath()));
			Optional.ofNullable(map.remove(id)).ifPresent(failed::add);
		}
		succeeded.addAll(map.values());
	}

	/**
	 * Map key that pairs an entry type ("item" or "node") with its TreePath, so an item and a node
	 * with equal paths stay distinct. equals and hashCode both use the two fields.
	 */
	private static class EntryId {

		private final String type;
		private final TreePath path;

		EntryId(String type, TreePath path) {
			this.type = type;
			this.path = path;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			EntryId entryId = (EntryId) o;
			if (!type.equals(entryId.type)) {
				return false;
			}
			return path.equals(entryId.path);
		}

		@Override
		public int hashCode() {
			int result = type.hashCode();
			result = (31 * result) + path.hashCode();
			return result;
		}
	}

	/**
	 * Throws if the result lists any error, so callers of forget see failure only as an exception.
	 */
	private void mutateNode(String action, String[] path) {
		MutationCommandResult result = mutate(action, "node", path);
		if (!result.getErrors().isEmpty()) {
			throw new IllegalStateException("could not mutate node");
		}
	}

	private void mutateItem(String action, String[] path) {
		MutationCommandResult result = mutate(action, "item", path);
		if (!result.getErrors().isEmpty()) {
			throw new IllegalStateException("could not mutate item");
		}
	}

	private MutationCommandResult mutate(String action, String type, String[] path) {
		return mutate(action, new MutationCommand.Entry(type, path));
	}

	private MutationCommandResult mutate(String action, MutationCommand.Entry entry) {
		return mutate(action, Collections.singletonList(entry));
	}

	/**
	 * The thread check runs before the blocking HTTP call. Whether a command partly fails is
	 * reported in the result's error entries, not by an exception here.
	 */
	private MutationCommandResult mutate(String action, List<MutationCommand.Entry> entries) {
		uiPreconditions.checkBackgroundThread();
		MutationCommand command = new MutationCommand(action, entries);
		ResponseEntity<MutationCommandResult> responseEntity = restTemplate
				.postForEntity(restEndPoint.getBaseUri() + source + "/model", command, MutationCommandResult.class);
		return responseEntity.getBody();
	}

	private void selectNode(String action, String[] path) {
		selectNode(action, OptionalLong.empty(), path);
	}

	private void selectNode(String action, ItemNameFilter filter, String[] path) {
		Preconditions.checkArgument(filter.getRuleId().isPresent(), "filter rule id required");
		selectNode(action, filter.getRuleId(), path);
	}

	/**
	 * An empty OptionalLong means no filter rule; the throw reports any error in the one-entry
	 * result.
	 */
	private void selectNode(String action, OptionalLong filterId, String[] path) {
		SelectionCommandResult result = select(action, filterId, new SelectionCommand.Entry("node", path));
		if (!result.getErrors().isEmpty()) {
			throw new IllegalStateException("could not select node");
		}
	}

	private void selectItem(String action, String[] path) {
		SelectionCommandResult result = select(action, OptionalLong.empty(), new SelectionCommand.Entry("item", path));
		if (!result.getErrors().isEmpty()) {
			throw new IllegalStateException("could not select item");
		}
	}

	private SelectionCommandResult select(String action, OptionalLong filterId, SelectionCommand.Entry entry) {
		return select(action, filterId, Collections.singletonList(entry));
	}

	/**
	 * The filter id goes into the command itself, so the same endpoint serves both filtered and
	 * unfiltered operations.
	 */
	private SelectionCommandResult select(String action, OptionalLong filterId, List<SelectionCommand.Entry> entries) {
		uiPreconditions.checkBackgroundThread();
		SelectionCommand command = new SelectionCommand(action, filterId, entries);
		ResponseEntity<SelectionCommandResult> responseEntity = restTemplate
				.postForEntity(restEndPoint.getBaseUri() + source + "/selection", command, SelectionCommandResult.class);
		return responseEntity.getBody();
	}

	/**
	 * Delegates to the loader service using the container's requester; no selection request is
	 * made here.
	 */
	public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(FilesUiContainer container,
			Stream<? extends FilesUiTreeEntry> entries) {
		return loaderService.load(container.getRequester(), entries);
	}

	/**
	 * Orders first by table entry type and then by path, so entries of the same type sort by path
	 * and entries of different types never interleave.
	 */
	static int compareTableEntries(FilesUiTableEntry e1, FilesUiTableEntry e2) {
		int cmp = e1.getTableEntryType().compareTo(e2.getTableEntryType());
		if (cmp == 0) {
			return e1.getPath().compareTo(e2.getPath());
		}
		return cmp;
	}
}
