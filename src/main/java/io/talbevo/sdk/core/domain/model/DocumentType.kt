/*
 * Lists the supported document kinds, each with fixed traits: a label string resource, whether
 * reading and facial recognition apply, whether only one side is captured, where and on which side
 * the portrait sits, and a dft number. Document parcels a type by its constant name, so renaming a
 * constant changes which names valueOf accepts. Only BHR_ID, OMN_ID, PASSPORT, UAE_ID and NLD_DL
 * support reading, and only PASSPORT and UAE_VISA are single-sided.
 */
package io.talbevo.sdk.core.domain.model

import io.talbevo.sdk.R

/**
 * description is an Android string resource id, not text, so it must be resolved through a
 * Context. dft defaults to 10; only UAE_DL (14), UAE_VISA (15) and UAE_VL (20) override it.
 */
enum class DocumentType(
    val description: Int,
    val readingSupported: Boolean,
    val facialRecognitionSupported: Boolean,
    val singleSideDocument: Boolean,
    val photoPosition: PhotoPosition,
    val photoSide: PhotoSide,
    val dft: Int = 10
) {
    BHR_ID(
        R.string.uq_bahrain_id_description,
        readingSupported = true,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.RIGHT,
        photoSide = PhotoSide.FRONT
    ),
    /**
     * The generic entry has reading off and a centred portrait, the same position UAE_ID uses.
     */
    GENERIC_ID(
        R.string.uq_generic_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.CENTER,
        photoSide = PhotoSide.FRONT
    ),
    KWT_ID(
        R.string.uq_kuwait_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    OMN_ID(
        R.string.uq_omn_id_description,
        readingSupported = true,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    PAK_ID(
        R.string.uq_pakistan_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.RIGHT,
        photoSide = PhotoSide.FRONT
    ),
    /**
     * Together with UAE_VISA, this is one of only two types marked single-sided.
     */
    PASSPORT(
        R.string.uq_passport_description,
        readingSupported = true,
        facialRecognitionSupported = true,
        singleSideDocument = true,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    SAU_ID(
        R.string.uq_saudi_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    UAE_ID(
        R.string.uq_uae_id_description,
        readingSupported = true,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.CENTER,
        photoSide = PhotoSide.FRONT
    ),
    UAE_DL(
        R.string.uq_uae_dl_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT,
        dft = 14
    ),
    NLD_DL(
        R.string.uq_nld_dl_description,
        readingSupported = true,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    UAE_VISA(
        R.string.uq_visa_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = true,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT,
        dft = 15
    ),
    /**
     * Together with SDN_VL, this is one of only two types without facial recognition; both pair
     * that with NONE for portrait position and side. This entry uses dft 20, while SDN_VL keeps
     * the default of 10.
     */
    UAE_VL(
        R.string.uq_uae_vl_description,
        readingSupported = false,
        facialRecognitionSupported = false,
        singleSideDocument = false,
        photoPosition = PhotoPosition.NONE,
        photoSide = PhotoSide.NONE,
        dft = 20
    ),
    QAT_ID(
        R.string.uq_qatar_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.RIGHT,
        photoSide = PhotoSide.FRONT
    ),
    DEU_ID(
        R.string.uq_german_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    SDN_ID(
        R.string.uq_sdn_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    SDN_DL(
        R.string.uq_sdn_dl_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.LEFT,
        photoSide = PhotoSide.FRONT
    ),
    SDN_VL(
        R.string.uq_sdn_vl_description,
        readingSupported = false,
        facialRecognitionSupported = false,
        singleSideDocument = false,
        photoPosition = PhotoPosition.NONE,
        photoSide = PhotoSide.NONE
    ),
    GHA_ID(
        R.string.uq_gha_id_description,
        readingSupported = false,
        facialRecognitionSupported = true,
        singleSideDocument = false,
        photoPosition = PhotoPosition.RIGHT,
        photoSide = PhotoSide.FRONT
    ),
}
