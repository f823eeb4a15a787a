// Stand-in for the game's ResourceManager: resources by id across the loaded packs (here the
// built-in pack only, so listings are empty).
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Set<String> getNamespaces() {
        return Set.of();
    }

    default List<Resource> getResourceStack(Identifier id) {
        return getResource(id).map(List::of).orElse(List.of());
    }

    default Map<Identifier, Resource> listResources(String path, Selector filter) {
        return Map.of();
    }

    default Map<Identifier, List<Resource>> listResourceStacks(String path, Selector filter) {
        return Map.of();
    }

    default Stream<PackResources> listPacks() {
        return Stream.empty();
    }

    /** Which listed ids to keep. */
    interface Selector extends Predicate<Identifier> {
    }
}
