/*
 * Supplies small composables for the crop tips screen, each picked by kind: icon buttons, a
 * labelled help toggle, or a scrolling column. That column holds tip texts, two illustrated tips
 * and a demo-video text button. The only objects remembered are the click actions and the tips
 * body's scroll state, and every visible string comes from resources.
 */
package app.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sc.scorecreator.R
import app.ui2.AppColors
import app.ui2.actionButtonContent
import app.ui2.captureTipsLambda
import app.ui2.iconButtonContent
import app.ui2.iconToggleButton
import app.ui2.textButton
import app.ui2.CropTip

/**
 * Renders one of several composables chosen by kind; every click builds a SetStateAction over the
 * same state, and only the integer code differs between branches.
 */
class TipsContent(
    private val kind: Int,
    private val state: MutableState<Any?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // kind is fixed per instance, so an instance always draws the same branch. Kinds other
        // than 0 to 3, negative ones included, fall through to the action button.
        when (kind) {
            // remember has no keys, so the SetStateAction made on first composition is reused on
            // every recomposition and IconButton gets the same onClick each time.
            0 -> IconButton(
                onClick = remember { SetStateAction(2, state) },
                content = iconButtonContent
            )
            // Only the code, 12, distinguishes this from kind 0.
            1 -> IconButton(
                onClick = remember { SetStateAction(12, state) },
                content = iconButtonContent
            )
            // The spacer and the toggle are both emitted into the caller's layout, so the 4 dp gap
            // sits before the toggle only when that layout is horizontal.
            2 -> {
                Spacer(Modifier.width(4.dp))
                iconToggleButton(
                    icon = R.drawable.ic_form_question,
                    text = stringResource(R.string.help),
                    onClick = remember { SetStateAction(13, state) }
                )
            }
            // This is the only branch without a top-level onClick; its single action is the
            // demo-video button at the end of TipsBody.
            3 -> TipsBody()
            else -> IconButton(
                onClick = remember { SetStateAction(19, state) },
                content = actionButtonContent
            )
        }
    }

    @Composable
    private fun TipsBody() {
        // verticalScroll inside fillMaxSize lets the tips scroll when they are taller than the
        // space given. Padding comes after it, so the 20 dp top and bottom margins scroll with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // This inset, the blue color and the 13 sp size repeat on the other two tip texts.
            Text(
                text = stringResource(R.string.croptips_daylight),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = AppColors.colorBlue,
                fontSize = 13.sp
            )
            Text(
                text = stringResource(R.string.croptips_night),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = AppColors.colorBlue,
                fontSize = 13.sp
            )
            // Places the two illustrated tips side by side, 16 dp apart, with the same 16 dp side
            // inset as the texts.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Each illustrated tip gets its own resource string and CropTip value.
                captureTipsLambda(
                    description = stringResource(R.string.croptips_overexposed),
                    tip = CropTip.OverExposed
                )
                captureTipsLambda(
                    description = stringResource(R.string.croptips_shadows),
                    tip = CropTip.Shadow
                )
            }
            Text(
                text = stringResource(R.string.croptips_select_area),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = AppColors.colorBlue,
                fontSize = 13.sp
            )
            // Code 16 is the only action inside the tips body.
            textButton(
                name = stringResource(R.string.croptips_demo_video),
                color = AppColors.colorTeal,
                modifier = Modifier.padding(horizontal = 16.dp),
                onClick = remember { SetStateAction(16, state) }
            )
        }
    }
}
