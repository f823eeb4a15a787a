package com.chaos.chatplus.server;

import java.util.UUID;

/**
 * Reglas de acceso a las capturas (lógica pura, testeable sin servidor).
 *
 * <p>Una captura con destinatario solo la ven el que la envía, el destinatario y los moderadores. Nadie puede
 * reportar una captura que ha enviado él.
 */
public final class ShotAccess {
	private ShotAccess() {
	}

	/**
	 * Si {@code viewer} puede ver la captura. Las públicas las ve todo el mundo; las privadas, el que la envía,
	 * su destinatario y los moderadores.
	 */
	public static boolean canView(UUID owner, UUID target, UUID viewer, boolean moderator) {
		// A null target means a public shot. Moderators pass before any check, and owner must not
		// be null.
		return moderator || target == null || owner.equals(viewer) || target.equals(viewer);
	}

	/** Si {@code viewer} puede reportar la captura: hay que poder verla y no ser quien la envió. */
	public static boolean canReport(UUID owner, UUID target, UUID viewer, boolean moderator) {
		// The owner check comes first, so moderators cannot report their own shots either.
		return !owner.equals(viewer) && canView(owner, target, viewer, moderator);
	}
}
