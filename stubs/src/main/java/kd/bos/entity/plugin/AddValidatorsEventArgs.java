// Stand-in for the host platform's add-validators event.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator v) {
        validators.add(v);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
