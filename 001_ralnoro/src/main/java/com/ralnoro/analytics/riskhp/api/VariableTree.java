/*
 * Holds a cube's tree of variable nodes, with top-level nodes kept in a list and every attached
 * node indexed by id and by name, ignoring case. Attaching a node to the tree walks its subtree,
 * indexing each node and giving it a self link built from the tree's self link and the node id.
 * The tree's self link must therefore be set before nodes are added. A subtree built under a
 * detached parent is indexed only when that parent is attached. Node links are built on first
 * request from the node's self link and whether it has children.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using=TreeWriter.class)
@JsonDeserialize(using=TreeReader.class)
public class VariableTree extends VariableContainer {

	static public final String EXECUTION_CONTROL_VARIABLE = "Execution Control Variable";

	@JsonSerialize(using=NodeWriter.class)
	@JsonDeserialize(using=NodeReader.class)
	static public class Node extends VariableContainer {
		private VariableTree tree;
        private Variable variable;
		private ItemType type;

		public Node( ItemType type, Variable var ) {
			this.type = type;
            this.variable = var;
		}
		
		public VariableTree getTree() {
			return tree;
		}

		/**
		 * Recurses into the current children so a subtree built while detached is indexed and
		 * linked in one call. Calling it again on an attached node re-indexes it and replaces the
		 * self links in its subtree.
		 */
		void setTree(VariableTree tree) {
			this.tree = tree;
			tree.addToIndex(this);
			for (Node child : children) {
				child.setTree(tree);
			}
		}

		public Variable getVariable() {
			return variable;
		}

		public String getId() {
			return variable.getId();
		}

		public String getName() {
			return variable.getName();
		}

		public String getLabel() {
			String label = variable.getLabel();
            return StringUtils.isNotBlank(label) ? label : variable.getName();
		}

		public ItemType getType() {
			return type;
		}

		// list of child nodes
		public List<Node> children = new ArrayList<Node>();

		@Override
		public List<Node> getChildren() {
			// Callers get a read-only view, so additions go through addChild and the child joins
			// the tree's indexes.
			return Collections.unmodifiableList(children);
		}

		@Override
		public void addChild( Node node) {
			children.add( node );
			// A parent outside any tree only records the child; the child is indexed later, when
			// setTree reaches it through this list.
			if ( tree != null ) {
				node.setTree(tree);
			}
		}

		private Link selfLink;

		@Override
		public Link getSelfLink() {
			return selfLink;
		}

		public void setSelfLink( Link link ) {
			this.selfLink = link;
		}

        /**
         * Links are stored on the variable: the first call with an empty list builds them from
         * selfLink, which is set only once the node is attached, and later calls return the stored
         * list.
         */
        public List<Link> getLinks() {
            List<Link> links = variable.getLinks();
            if ( links.size() == 0 ) {
                // generate standard links for this node if none were previously set
                links = makeStandardLinks();
                variable.setLinks( links );
            }
            return links;
        }

        public void setLinks(List<Link> links) {
            variable.setLinks( links );
        }
		
		/**
		 * A leaf gets one link (self); a node with children gets two, self plus a GET members link
		 * relative to its self URI.
		 */
		private List<Link> makeStandardLinks() {		
			if ( children.size() == 0 ) {
				return Collections.singletonList( selfLink );
			} 
			return Arrays.asList(
					selfLink,
					LinkUtils.makeLink( "GET", "members", LinkUtils.makeRelativeUri(selfLink.getUri(), "members", null) )
			);
		}

		public int getLimit() {
			return VariableTree.getLimit( children.size() );
		}
	}

	public int size() {
		// Counts entries in the id index, so nested nodes count too, and ids equal ignoring case
		// count once.
		return idIndex.size();
	}

	// list of top-level nodes
	private List<Node> contents = new ArrayList<Node>();

	@Override
	public List<Node> getChildren() {
		return Collections.unmodifiableList(contents);
	}

	// case-insensitive indexes for lookups by id and by name
	private Map<String,Node> idIndex = new CaseInsensitiveMap();
	private Map<String,Node> nameIndex = new CaseInsensitiveMap();

	private String cubeId;
	public String getCubeId() {
		return cubeId;
	}
	public void setCubeId(String id) {
		cubeId = id;
	}
    private CubeInfo cubeInfo;
    public CubeInfo getCubeInfo() {
        return cubeInfo;
    }
    public void setCubeInfo( CubeInfo cube ) { cubeInfo = cube; }
    /**
     * Name, label and type are read from cubeInfo, which must be set first.
     */
    public String getName() { return cubeInfo.getName(); }
    public String getLabel() { return cubeInfo.getLabel(); }
    public String getType() { return cubeInfo.getType(); }
	
    private String runDate;
    public String getRunDate() { return runDate; }
    public void setRunDate( String runDate ) { this.runDate = runDate; }

    public Node lookupById(String id ) {
        Node node = idIndex.get(id);
        return node;
    }

	public Node lookupByName(String name ) {
		Node node = nameIndex.get(name);
		return node;
	}


	private List<Link> links = new ArrayList<Link>();
	public List<Link> getLinks() {
		return links;
	}

    public void setLinks( List<Link> links ) {
        // Copies into the tree's own list, so later changes to the caller's list do not affect the
        // tree.
        this.links.clear();
        this.links.addAll( links );
    }

	private int version = 1;
	public int getVersion() {
		return version;
	}
	public void setVersion( int version ) {
		this.version = version;
	}

	private Link selfLink;
	@Override
	public Link getSelfLink() {
		return selfLink;
	}
	public void setSelfLink( Link link ) {
		this.selfLink = link;
	}

	// builder interface implemented by classes building the variable tree
	public interface Builder {
		public VariableTree buildTree();
	}

	@Override
	public void addChild( Node node ) {
		contents.add(node);
		// Indexes this node and its whole subtree.
		node.setTree(this);
	}
	
	void addToIndex( Node node ) {
        // A later node whose id or name matches ignoring case replaces the earlier entry in that
        // index, though both stay in the tree.
        idIndex.put( node.getId(), node );
        nameIndex.put( node.getName(), node );
		
		// give each node its own self link, derived from the tree's self link and the node id
		node.setSelfLink(
				LinkUtils.makeLink( "GET", "self",
                        LinkUtils.makeRelativeUri(getSelfLink().getUri(),node.getId(),"")
                )
		);
	}

}
