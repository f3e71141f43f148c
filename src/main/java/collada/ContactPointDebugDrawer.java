/*
 * Draws the contacts reported by the physics callback as debug lines. Each contact becomes a
 * segment from the contact point out along its impulse scaled by 0.2. All segments go to the
 * renderer in one draw call.
 */
package collada;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.physics.ContactPoints;
import com.ixledex.physics.IContactPointCallback;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.geometry.Lines;

public final class ContactPointDebugDrawer implements IContactPointCallback {

	private Renderer renderer;

	public ContactPointDebugDrawer(Renderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public final void contact(ContactPoints contactPoints) {
		int numContacts = contactPoints.getNumContacts();
		// Returns early with no contacts, so no empty line set is allocated or drawn.
		if (numContacts == 0) {
			return;
		}
		LocalMemory memory = LocalMemory.get();
		// Two endpoints per contact, so 3 contacts need 6 entries and i advances by 2 per contact.
		Vec3Array lines = new Vec3Array(numContacts << 1);
		int i = 0;
		for (int iContact = 0; iContact < numContacts; ++iContact) {

			Vec3 contact = contactPoints.getContactPoint(iContact, memory.vec_1);
			Vec3 sumP = contactPoints.getContactImpulse(iContact, memory.vec_2);
			Vec3 p2 = memory.vec_3;
			// end point: contact point moved along the scaled impulse
			p2.multiply(sumP, 0.2f);
			p2.add(contact, p2);
			// one line per contact:
			lines.set(i++, contact);
			lines.set(i++, p2);
		}
		ShapeRenderer.renderShape(renderer, false, false, null, new Lines(lines));
	}
}
