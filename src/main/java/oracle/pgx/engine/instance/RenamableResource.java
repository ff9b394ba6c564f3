package oracle.pgx.engine.instance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pgx.common.util.ErrorMessages;

public interface RenamableResource {

    /**
     * Renames the given {@code resource} to {@code newName}. Checks if the given {@code newName} is not already taken
     * and (if possible) assertion-fails if the given {@code resource} is not contained in the given {@code resources}.
     *
     * @param resources Map which contains already existing resources in where to add the new entity
     * @param resource The resource to rename
     * @param newName new name
     *
     * @throws IllegalArgumentException if a resource with the given {@code newName} already exists
     */
    static <T extends RenamableResource> void renameResource(Map<String, T> resources, T resource, String newName) {

        // Checked before removal so a name clash leaves the map unchanged; renaming to the current
        // name also fails here.
        if (resources.containsKey(newName)) {
            throw new IllegalArgumentException(
                ErrorMessages.getMessage("RESOURCE_NAME_TAKEN", resource.getName(), newName));
        }

        T check = resources.remove(resource.getName());
        assert check != null : "given resource not cached";
        assert resource == check;
        // The resource is removed under its old name before setName and re-added under the new
        // one, because the map key must match getName.
        resource.setName(newName);
        resources.put(resource.getName(), resource);
    }

    /**
     * Renames the given {@code resource} to {@code newName} while preserving the ordering of the given {@link LinkedHashMap}.
     * Checks if the given {@code newName} is not already taken and (if possible) assertion-fails if the given
     * {@code resource} is not contained in the given {@code resources}.
     *
     * @param resources LinkedHashMap with already existing resources in a specific order
     * @param resource The resource to rename
     * @param newName new name
     *
     * @return LinkedHashMap with names/resources modified by the renaming preserving the ordering of the given LinkedHashMap
     *
     * @throws IllegalArgumentException if a resource with the given {@code newName} already exists
     */
    static <T extends RenamableResource> LinkedHashMap<String, T> renameResourcePreservingOrdering(LinkedHashMap<String, T> resources, T resource, String newName) {
        // Ordering is kept by rebuilding the map; the input map is not changed, but the resource
        // itself is renamed in place.
        if (resources.containsKey(newName)) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("RESOURCE_NAME_TAKEN", resource.getName(), newName));
        }

        T check = resources.get(resource.getName());
        assert check != null : "given resource not cached";
        assert resource == check;

        LinkedHashMap<String, T> newResources = new LinkedHashMap<>();
        resources.forEach((inputResourceName, inputResource) -> {
            // Matches by the old name, which is still current until setName runs for that one
            // entry.
            if (Objects.equals(resource.getName(), inputResourceName)) {
                resource.setName(newName);
                newResources.put(newName, resource);
            } else {
                newResources.put(inputResourceName, inputResource);
            }
        });

        return newResources;
    }

    String getName();

    void setName(String newName);

}
