package com.adobe.fmdita.service;

import com.adobe.fmdita.ditamaputils.TopicData;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.commons.sort.ResourceSorter;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.dam.commons.util.UIHelper;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.usage.api.AssetUsageTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DITA version of the Assets console ResourceSorter. While active, it disables the default
 * com.day.cq.dam.commons.sort.impl.ResourceSorterImpl component and provides sorted assets
 * ({@link #sort(Iterator, String, boolean, int, int, String[])}) and comparators
 * ({@link #getComparator(String)}), including DITA types and collection descriptions.
 *
 */
@Component(immediate=true)
@Service(ResourceSorter.class)
public final class ResourceSorterDita implements ResourceSorter {
	
    /**
     * The {@link AssetUsageTracker}.
     */
    @Reference
    private AssetUsageTracker assetUsageTracker;

    /**
     * The {@link AssetPerformanceTracker}.
     */
    @Reference
    private AssetPerformanceTracker assetPerformanceTracker;

    private static final Logger LOG = LoggerFactory.getLogger(ResourceSorterDita.class);

    /**
     * The map of available comparators ({@code Comparator<Resource>}) associated to the
     * property/column name as their keys.
     */
    private final Map<String, Comparator<Resource>> comparators = new HashMap<String, Comparator<Resource>>();

    /**
     * Ref to ServiceComponentRuntime.
     */
    @Reference
    private ServiceComponentRuntime scr;


    /**
     * Activates the component.
     *
     * @param ctx the component context
     */
    @SuppressWarnings("unchecked")
    @Activate
    protected void activate(ComponentContext ctx) {
        // disable default ResourceSorter
        toggleAEMComponent(ctx, "com.day.cq.dam.commons.sort.impl.ResourceSorterImpl", false);
        // The default sorter is disabled before comparators are built, so this component is what
        // serves ResourceSorter while active.
        ctx.enableComponent(getClass().getName());

        // Add a comparator for each property/columnName we need
        comparators.put("title", createComparator(new TitleTransformer()));
        // createComparator sorts ascending with null keys first; createReversedComparator flips
        // that, so null keys sort last.
        comparators.put("language", createComparator(new LanguageTransformer()));
        comparators.put("type", createComparator(new TypeTransformer()));
        comparators.put("resolution", createComparator(new ResolutionTransformer()));
        comparators.put("size", createComparator(new SizeTransformer()));
        comparators.put("usagescore", createReversedComparator(new UsageScoreTransformer()));
        comparators.put("impressions", createComparator(new ImpressionsTransformer()));
        comparators.put("clicks", createComparator(new ClicksTransformer()));
        comparators.put("modified", createReversedComparator(new ModifiedTransformer()));
        // Reversed here; a further reverse request in sort flips it back.
        comparators.put("published", ComparatorUtils.reversedComparator(new PublishedComparator()));
        comparators.put("ischeckedout", createReversedComparator(new CheckedoutTransformer()));
        comparators.put("metadataprofile", createReversedComparator(new MetadataProfileTransformer()));
        comparators.put("imageprofile", createReversedComparator(new ImageProfileTransformer()));
        comparators.put("videoprofile", createReversedComparator(new VideoProfileTransformer()));
        comparators.put("description", createComparator(new DescriptionTransformer()));
    }

    /**
     * Deactivates the component.
     *
     * @param ctx the component context
     */
    @Deactivate
    protected void deactivate(ComponentContext ctx) {
        // enable default ResourceSorter
        toggleAEMComponent(ctx, "com.day.cq.dam.commons.sort.impl.ResourceSorterImpl", true);
    }

    /**
     * Creates a comparator based on the given transformer.
     * Could be any implementation (result of apply must be Comparable, you would compare Longs for example)
     * but you can also use standard implementations provided by Collections
     *
     * @param transformer Function to apply to every Resource to obtain a Comparable object (key)
     */
    private Comparator createComparator(Transformer transformer) {
        // The key from the transformer is compared by natural order, so all keys for one column
        // must be mutually Comparable.
        return ComparatorUtils.transformedComparator(
                ComparatorUtils.nullLowComparator(ComparatorUtils.NATURAL_COMPARATOR),
                transformer);
    }

    /**
     * Creates a reversed comparator based on the given transformer.
     * Could be any implementation (result of apply must be Comparable, you would compare Longs for example)
     * but you can also use standard implementations provided by Collections
     *
     * @param transformer Function to apply to every Resource to obtain a Comparable object (key)
     */
    private Comparator createReversedComparator(Transformer transformer) {
        return ComparatorUtils.reversedComparator(createComparator(transformer));
    }

    @Override
    public List<Resource> sort(Iterator<Resource> resources, String column, boolean reverse, int limit, int offset, String[] filters) {
        // Filtering happens before sorting and paging, so offset and limit count only visible,
        // matching resources.
        List<Resource> resourcesList = toList(resources, filters);
        sortList(resourcesList, column, reverse);
        return subList(resourcesList, limit, offset);
    }

    @Override
    @Nullable
    public Comparator<Resource> getComparator(@Nullable String column) {
        // Returns null for unknown or null columns; sortList then leaves the order as iterated.
        return comparators.get(column);
    }

    /**
     * Returns the list representation of the given iterator. Removes any resources that are marked
     * as 'hidden'. If a list of filters are provided, then this will only return resources whose
     * node type or mime-type matches one of the filters.
     *
     * @param iterator the resource iterator
     * @param filters list of node types or mime-types to filter resource list
     * @return the list of resources
     */
    private List<Resource> toList(Iterator<Resource> iterator, String[] filters) {
        List<Resource> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Resource resource = iterator.next();
            if (isValidResource(resource)) {
            	// A null filter array means no type filtering; an empty array matches nothing.
            	if(filters == null || isValidWRTFilter(resource, filters)) {
            		list.add(resource);
            	}
            }
        }

        return list;
    }
    
    private boolean isCollection(Resource res) {
        // conditional for a type of collection
        return res.isResourceType("dam/collection")
                || res.isResourceType("dam/smartcollection");
    }

    private boolean isValidResource(Resource res) {
        Node node = res.adaptTo(Node.class);
        try {
            // Only the exact string "true" hides a resource.
            if (node.hasProperty("hidden") && node.getProperty("hidden").getString().equals("true")) {
                return false;
            }
            // Only assets, folders and collections are listed; anything else, or a repository
            // error, is dropped.
            return (node.isNodeType("dam:Asset") || node.isNodeType("nt:folder") || isCollection(res));
        } catch (RepositoryException e) {
            return false;
        }	
    }
    
    /**
     * get type of dita content for filtering against the mime-types or jcr node types.
     * check to see if that type array contains either node type or mime-type.
     * return true if that's the case otherwise return false. 
     */
    private boolean isValidWRTFilter(Resource res, String[] filters) {
        Node node = res.adaptTo(Node.class);
        String mimeType = null;
        try {
        
			if(node.isNodeType("dam:Asset")){
				mimeType = res.adaptTo(Asset.class).getMimeType();				
			}

            for(String filter : filters) {
            	try {
	            	// Filters that are not valid node type names throw here; the exception is
	            	// swallowed and the filter is then tried as a mime-type regex.
	            	if(node.isNodeType(filter)) {
	            		return true;
	            	}
            	} catch(Exception e) {}
            	
            	// node type or jcr type not found
            	if(mimeType != null && mimeType.matches(filter)) {
            		return true;
            	}
            }
            
		} catch (RepositoryException e) {			
			return false;
		}
        return false;
    }

    /**
     * Sorts a list of resources based based on the column and the order.
     *
     * @param resourcesList the list of resources to sort
     * @param column        the column represented by the property on which to sort
     * @param reverse       to specify if the sort is reverse or not
     */
    private void sortList(List<Resource> resourcesList, String column, boolean reverse) {
        // Search the best comparator according to the sort request
        Comparator<Resource> comparator = getComparator(column, reverse);

        // Sort the list with the corresponding comparator
        if (comparator != null) {
            Collections.sort(resourcesList, comparator);
        } else {
            LOG.debug("No Comparator found to sort column {} in list view", column);
        }
    }

    /**
     * Returns the appropriate comparator based on the property name and the sorting order.
     *
     * @param propertyName the name of the property on which to sort
     * @param reverse      if true reverses the order of the sorting
     * @return the comparator associated to the property name, reversed bases on the sort order
     */
    private Comparator<Resource> getComparator(String propertyName, boolean reverse) {
        Comparator<Resource> comparator = comparators.get(propertyName);
        // Reversal wraps the stored comparator each call; the map entry itself is never changed.
        return reverse && comparator != null ? ComparatorUtils.reversedComparator(comparator) : comparator;

    }

    /**
     * @param list the list to be sublisted
     * @param limit the limit
     * @param offset the offset
     * @return the sublist of the current list
     */
    private List<Resource> subList(List<Resource> list, int limit, int offset) {
        // Both bounds are clamped to the list size, so an offset past the end yields an empty list
        // rather than an exception. Example: size 10, offset 8, limit 5 gives indices 8 to 10.
        int fromIndex = Math.min(list.size(), offset);
        // offset + limit can overflow int for very large limits, making toIndex negative.
        int toIndex = Math.min(list.size(), offset + limit);
        return list.subList(fromIndex, toIndex);
    }

    /**
     * @param input
     * @return the metadata node of the given resource
     */
    private Node getMetadataNode(Object input) {
        // Returns null when the resource has no metadata child.
        Resource metadataResc = ((Resource) input).getChild("jcr:content/metadata/");
        return (metadataResc != null) ? metadataResc.adaptTo(Node.class) : null;

    }

    /**
     * @param resource the resource
     * @return the value map for the jcrContent node
     */
    private ValueMap getJcrContentValueMap(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        if(content == null){
            // Resources without jcr:content, such as plain folders, read properties from
            // themselves.
            content = resource;
        }
        return content.adaptTo(ValueMap.class);
    }

    /**
     * Enables/disables an OSGi component declared in the AEM platform (eg: WCM / DAM) on the basis of its name
     *
     * @param ctx           the component context
     * @param componentName the name of the component
     * @param enable        {@code true} to enable the component, {@code false} to disable
     */
    private void toggleAEMComponent(ComponentContext ctx, String componentName, boolean enable) {
        Bundle bundles[] = ctx.getBundleContext().getBundles();
        for (Bundle bundle : bundles) {
            ComponentDescriptionDTO dto = scr.getComponentDescriptionDTO(bundle, componentName);
            if (dto != null) {
                if (enable) {
                    scr.enableComponent(dto);
                } else {
                    scr.disableComponent(dto);
                }
            }
        }
    }

    /**
     * <p>Binds the asset usage tracker.</p>
     *
     * @param assetUsageTracker the asset tracker
     */
    protected void bindAssetUsageTracker(AssetUsageTracker assetUsageTracker) {
        this.assetUsageTracker = assetUsageTracker;
    }

    /**
     * <p>Unbinds the asset usage tracker.</p>
     *
     * @param tracker the asset tracker
     */
    protected void unbindAssetUsageTracker(AssetUsageTracker tracker) {
        if (assetUsageTracker == tracker) {
            assetUsageTracker = null;
        }
    }

    /**
     * Binds the asset performance tracker service.
     *
     * @param assetPerformanceTracker the asset performance tracker
     */
    protected void bindAssetPerformanceTracker(AssetPerformanceTracker assetPerformanceTracker) {
        this.assetPerformanceTracker = assetPerformanceTracker;
    }

    /**
     * Unbinds the asset performance tracker service.
     *
     * @param tracker the tracker
     */
    protected void unbindAssetPerformanceTracker(AssetPerformanceTracker tracker) {
        if (assetPerformanceTracker == tracker) {
            assetPerformanceTracker = null;
        }
    }

    /**
     * Bind method for ServiceComponentRuntime
     * @param scr
     */
    protected void bindScr(ServiceComponentRuntime scr) {
        this.scr = scr;
    }

    /**
     * Unbind method for ServiceComponentRuntime
     * @param runtime
     */
    protected void unbindScr(ServiceComponentRuntime runtime) {
        if (this.scr == runtime) {
            this.scr = null;
        }
    }

    /**
     * Transformer providing the Resource title.
     */
    private final class TitleTransformer implements Transformer {

        /**
         * Transforms a Resource to its lower-cased title, falling back to the dc:title of its metadata
         *
         * @param input a Resource
         * @return the lower-cased title of the given Resource
         */
        public Object transform(Object input) {
            String title = "";
        	ValueMap vm = getJcrContentValueMap(((Resource) input));
        	title = vm.get("jcr:title", "").toLowerCase();
        	// The title from jcr:content is preferred; dc:title from metadata is used only when it
        	// is blank.
        	if (StringUtils.isBlank(title)){
        		Resource metadataRes = ((Resource) input).getChild("jcr:content/metadata");
        		if (metadataRes != null) {
        		    vm = metadataRes.getValueMap();
        	        title = vm.get("dc:title", "").toLowerCase();
        		}
        	}
            return title.toLowerCase();
        }
    }

    /**
     * Transformer providing the Resource language.
     */
    private static final class LanguageTransformer implements Transformer {

        /**
         * Transforms a Resource to the display language and locale of its language root
         *
         * @param input a Resource
         * @return the language of the given Resource, or an empty string
         */
        public Object transform(Object input) {
            String sourcePath = ((Resource) input).getPath();
            String locale = null;
            Locale localeObj = null;
            String langValue = "";
            // Only resources below a language root get a value; the root itself yields an empty
            // string.
            String root = LanguageUtil.getLanguageRoot(sourcePath);
            if (root != null && !root.equals(sourcePath)) {
                locale = root.substring(root.lastIndexOf("/") + 1);
            }
            if (locale != null) {
            	localeObj = LanguageUtil.getLocale(locale);
            	if (localeObj != null){
            		langValue = localeObj.getDisplayLanguage();
            	}
            	// Example: a root ending in "fr" gives "French (fr)"; an unrecognised locale gives
            	// " (xx)".
            	langValue += " (" + locale + ")";
            }        	
            return langValue;
        }
    }

    /**
     * Transformer providing the Resource type.
     */
    private final class TypeTransformer implements Transformer {

        /**
         * Transforms a Resource to its display type: the resourceType for collections,
         * otherwise the DITA type or the display mime type
         *
         * @param input a Resource
         * @return the display type of the given Resource
         */
        public Object transform(Object input) {
            Resource resource = (Resource) input;
            if (isCollection(resource)) {
                // Collections sort by their resource type string rather than a display type.
                return resource.getResourceType();
            }
            String mimeType = "";
            String displayMimeType = "";
            Resource lookupResource = resource.getResourceResolver().getResource("/mnt/overlay/dam/gui/content/assets/jcr:content/mimeTypeLookup");
            Asset asset = resource.adaptTo(Asset.class);
            // First, check the JCR mime type of the asset
            if (asset != null && asset.getMimeType() != null) {
                mimeType = asset.getMimeType();
                // Example: "application/vnd.ms-excel" gives ext "vnd.ms-excel".
                String ext = mimeType
                        .substring(mimeType.lastIndexOf('/') + 1,
                                mimeType.length());
                displayMimeType = UIHelper.lookupMimeType(ext, lookupResource, true);
                if (displayMimeType == null) {
                    displayMimeType = "";
                }
                if (displayMimeType.length() == 0 && mimeType.startsWith("image")) {
                    displayMimeType = "IMAGE";
                } else if (displayMimeType.length() == 0 && mimeType.startsWith("text")) {
                    displayMimeType = "DOCUMENT";
                } else if (displayMimeType.length() == 0 && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                    displayMimeType = "MULTIMEDIA";
                } else if (displayMimeType.length() == 0 && mimeType.startsWith("application")) {
                    // can either be of dot or dash
                    int idx_1 = ext.lastIndexOf('.');
                    int idx_2 = ext.lastIndexOf('-');
                    int lastWordIdx = idx_1 > idx_2 ? idx_1 : idx_2;

                    // Continuing the example, the last dash gives "EXCEL".
                    displayMimeType = ext.substring(lastWordIdx + 1).toUpperCase();
                }
            }
            // Second, check the mime type lookup via the extension.
            if (displayMimeType.length() == 0 && resource.getName() != null) {
                String filename = resource.getName();

                // Assume that this is a shortened jcr mime type
                String ext = filename
                        .substring(filename.lastIndexOf(".") + 1,
                                filename.length());

                displayMimeType = UIHelper.lookupMimeType(ext, lookupResource, true);
                if (displayMimeType == null) {
                    displayMimeType = "";
                }
            }
            
            String ditaType = TopicData.getDitaType((resource.getPath()), resource.getResourceResolver().adaptTo(Session.class));            	
            // A DITA type, when found, overrides any mime-based display type.
            if(ditaType != null && !ditaType.equals("not_found")) {
            	displayMimeType = ditaType.toUpperCase();
            }
            
            return displayMimeType;
        }
    }

    /**
     * Transformer getting Resolution.
     */
    private final class ResolutionTransformer implements Transformer {

        public Object transform(Object input) {
            Node metadataNode = getMetadataNode(input);
            long width = 0;
            if (metadataNode != null) {
                try {
                    // An empty or non-numeric width fails parsing and is left as 0.
                    width = Long.valueOf(DamUtil.getValue(metadataNode, "tiff:ImageWidth", ""));
                } catch (Exception ignore) {
                }
            }
            return width;
        }
    }

    /**
     * Transformer providing the Resource size.
     */
    private final class SizeTransformer implements Transformer {

        /**
         * Basically transforms a Resource to its size in number of bytes.
         *
         * @param input a Resource
         * @return the size in bytes of the given Resource
         */
        public Object transform(Object input) {
            Node metadataNode = getMetadataNode(input);
            long bytes = 0;
            try {
                // A null metadata node or an unparsable size falls through to 0.
                bytes = Long.valueOf(DamUtil.getValue(metadataNode, "dam:size", "0"));
            } catch (Exception ignore) {
            }
            return bytes;
        }
    }

    /**
     * Transformer providing the asset usage score.
     */
    private final class UsageScoreTransformer implements Transformer {

        /**
         * Transforms a Resource to its asset usage score.
         *
         * @param input a Resource
         * @return the usage score of the given Resource, or null if it is not an asset
         */
        public Object transform(Object input) {
            Asset asset = ((Resource) input).adaptTo(Asset.class);
            // Non-assets give null, which sorts first ascending and last in this reversed
            // comparator.
            return asset == null ? null : assetUsageTracker.getAssetScore(asset);
        }
    }

    /**
     * Transformer providing the asset impressions.
     */
    private final class ImpressionsTransformer implements Transformer {

        @Override
        public Object transform(Object input) {
            Asset asset = ((Resource) input).adaptTo(Asset.class);
            return asset == null ? null : assetPerformanceTracker.getAssetImpressionCount(asset);
        }
    }

    /**
     * Transformer providing the asset clicks.
     */
    private final class ClicksTransformer implements Transformer {


        @Override
        public Object transform(Object input) {
            Asset asset = ((Resource) input).adaptTo(Asset.class);
            return asset == null ? null : assetPerformanceTracker.getAssetClickCount(asset);
        }
    }


    /**
     * Transformer providing the Resource last modified time.
     */
    private static final class ModifiedTransformer implements Transformer {

        public Object transform(Object input) {
            Resource resource = (Resource) input;
            Asset asset = resource.adaptTo(Asset.class);

            // first, try with asset
            if (asset != null && asset.getLastModified() != 0) {
                return asset.getLastModified();
            }

            // get jcr:lastModified or jcr:created (if lastModified isn't there)
            ValueMap vm = resource.adaptTo(ValueMap.class);
            // The fallback to jcr:created is evaluated even when jcr:lastModified exists.
            return vm.get("jcr:lastModified", vm.get("jcr:created", Long.class));
        }
    }

    /**
     * Comparator on the Resource published state.
     */
    private final class PublishedComparator implements Comparator<Resource> {

        /**
         * Resources are ordered by last replication action first, then by last replicated time to
         * break ties.
         */
        private final Comparator<ValueMap> delegate = ComparatorUtils.chainedComparator(
                createComparator(new LastReplicationActionTransformer()),
                createComparator(new LastReplicatedTransformer()));

        @Override
        public int compare(Resource o1, Resource o2) {
            ValueMap vm1 = getJcrContentValueMap(o1);
            ValueMap vm2 = getJcrContentValueMap(o2);
            return delegate.compare(vm1, vm2);

        }

        private class LastReplicationActionTransformer implements Transformer {

            public Object transform(Object input) {
                // A missing action counts as "Activate", so never-replicated items sort with
                // activated ones.
                return ((ValueMap) input).get("cq:lastReplicationAction", "Activate");
            }
        }

        private class LastReplicatedTransformer implements Transformer {

            public Object transform(Object input) {
                return ((ValueMap) input).get("cq:lastReplicated", Calendar.class);
            }
        }
    }

    private class CheckedoutTransformer implements Transformer {


        public Object transform(Object input) {
            ValueMap vm = getJcrContentValueMap((Resource) input);
            // cq:drivelock defaults to 0 when absent
            return vm.get("cq:drivelock", "0").toLowerCase();
        }
    }

    private class MetadataProfileTransformer implements Transformer {
        public Object transform(Object input) {
            ValueMap vm = getJcrContentValueMap((Resource) input);
            return vm.get("metadataProfile", "0").toLowerCase();
        }
    }

    private class ImageProfileTransformer implements Transformer {
        public Object transform(Object input) {
            ValueMap vm = getJcrContentValueMap((Resource) input);
            return vm.get("imageProfile", "0").toLowerCase();
        }
    }

    private class VideoProfileTransformer implements Transformer {
        public Object transform(Object input) {
            ValueMap vm = getJcrContentValueMap((Resource) input);
            return vm.get("videoProfile", "0").toLowerCase();
        }
    }

    /**
     * Transformer providing the Resource collection description.
     */
    private final class DescriptionTransformer implements Transformer {

        /**
         * Transforms a Resource to its description if it is a collection, otherwise an empty string
         *
         * @param input a Resource
         * @return the description of the given collection, or an empty string
         */
        public Object transform(Object input) {
            Resource resource = (Resource) input;
            if (isCollection(resource)) {
                ValueMap vm = resource.getValueMap();
                try {
                    // A jcr:description that cannot be returned as the map's requested type gives
                    // an empty string; a missing one gives null.
                    return vm.get("jcr:description");
                } catch (ClassCastException e) {
                    return "";
                }
            }
            return "";
        }
    }

}
