package com.briretia.paylater.moudle.kyc.newocr;

/**
 * Entry point that injects {@link OcrModuleActivity}.
 */
public interface OcrModuleComponent {
    /**
     * Called once per activity, from OcrModuleActivityBase.inject().
     */
    void inject(OcrModuleActivity activity);
}
